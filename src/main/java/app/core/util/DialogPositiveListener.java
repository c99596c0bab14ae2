/*
 * Removes the screenshot at the holder's position from the enclosing ShareBlockInform. The
 * screenshot list shows uploaded screenshots (existScreens) first and new bitmaps after them, so
 * the position decides which list loses an item.
 */
package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import a.a.a.AppDialog;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * Confirms removing a screenshot: an uploaded one is noted in removeScreenSeq, a new one is dropped.
 */
public class DialogPositiveListener implements View.OnClickListener {
    private final ShareBlockInform.ScreenAdapter.ScreenViewHolder holder;
    private final AppDialog dialog;

    public DialogPositiveListener(ShareBlockInform.ScreenAdapter.ScreenViewHolder holder, AppDialog dialog) {
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ShareBlockInform inform = ParentFinder.find(holder.itemView, ShareBlockInform.class);
        int position = holder.getAdapterPosition();
        // The step is skipped if no ShareBlockInform encloses the item or the holder has no
        // position any more. The dialog is still dismissed either way.
        if (inform != null && position != RecyclerView.NO_POSITION) {
            if (position < inform.existScreens.size()) {
                String name = inform.existScreens.remove(position);
                // Removed uploaded names accumulate comma-joined: removing "a" and then "b" leaves
                // "a,b".
                inform.removeScreenSeq = inform.removeScreenSeq.isEmpty() ? name : inform.removeScreenSeq + "," + name;
            } else if (position < inform.existScreens.size() + inform.screenBitmaps.size()) {
                // Positions past the uploaded ones index the bitmaps. For example, with 2 uploaded
                // screenshots and 3 bitmaps, position 3 removes bitmap 1. A position beyond both
                // lists removes nothing.
                inform.screenBitmaps.remove(position - inform.existScreens.size());
            }
            // The whole list is redrawn because the removal shifts every later position.
            inform.screenRecycler.getAdapter().notifyDataSetChanged();
        }
        dialog.dismiss();
    }
}
