/*
 * Click handler for a cell of the more-block screenshot grid. It finds the describe screen from
 * the cell's view and opens the picker only for cells after the images already shown.
 */
package app.core.util;

import android.view.View;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * A tap on a screenshot cell of the more-block describe step: the add cell opens the image picker.
 */
public class PickButtonClickListener implements View.OnClickListener {
    private final ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder;
    private final ShareMoreBlockInform.ImageAdapter adapter;

    public PickButtonClickListener(ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder, ShareMoreBlockInform.ImageAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ShareMoreBlockInform inform = ParentFinder.find(holder.itemView, ShareMoreBlockInform.class);
        int position = holder.getAdapterPosition();
        // Cells below existScreens.size() + screenBitmaps.size() hold images. With 2 existing and
        // 1 new, positions 0 to 2 ignore the tap and position 3 picks. A stale position of -1 is
        // below the sum, so it is ignored too.
        if (inform != null && position >= inform.existScreens.size() + inform.screenBitmaps.size()) {
            holder.pickImage();
        }
    }
}
