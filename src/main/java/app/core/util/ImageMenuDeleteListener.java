/*
 * Removes the screenshot at the holder's position from the enclosing ShareMoreBlockInform, whose
 * list shows uploaded screenshots (existScreens) before new bitmaps. An uploaded one's name is
 * added to removeScreenSeq.
 */
package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import a.a.a.AppDialog;
import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * Removes the more block's screenshot: an uploaded one is noted in removeScreenSeq, a new one is
 * dropped.
 */
public class ImageMenuDeleteListener implements View.OnClickListener {
    private final ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder;
    private final AppDialog dialog;

    public ImageMenuDeleteListener(ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder, AppDialog dialog) {
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ShareMoreBlockInform inform = ParentFinder.find(holder.itemView, ShareMoreBlockInform.class);
        int position = holder.getAdapterPosition();
        // Nothing is removed if no ShareMoreBlockInform encloses the item or the position is gone.
        // The dialog still closes.
        if (inform != null && position != RecyclerView.NO_POSITION) {
            if (position < inform.existScreens.size()) {
                String name = inform.existScreens.remove(position);
                // Names accumulate comma-joined. With an empty sequence, removing "a" gives "a",
                // and then "b" gives "a,b".
                inform.removeScreenSeq = inform.removeScreenSeq.isEmpty() ? name : inform.removeScreenSeq + "," + name;
            } else if (position < inform.existScreens.size() + inform.screenBitmaps.size()) {
                // The bitmap index is the position minus the uploaded count. For example, with 2
                // uploaded screenshots, position 2 removes bitmap 0.
                inform.screenBitmaps.remove(position - inform.existScreens.size());
            }
            // The full refresh keeps the later positions, which shift after a removal, in step
            // with the lists.
            inform.imageList.getAdapter().notifyDataSetChanged();
        }
        dialog.dismiss();
    }
}
