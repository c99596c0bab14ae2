/*
 * Click handler for a slot of the block-sharing screenshot grid. It finds the enclosing
 * ShareBlockInform from the slot's view and reacts only to the trailing add slot.
 */
package app.core.util;

import android.view.View;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * A tap on a screenshot slot: the add slot opens the image picker.
 */
public class ScreenAddClickListener implements View.OnClickListener {
    private final ShareBlockInform.ScreenAdapter.ScreenViewHolder holder;
    private final ShareBlockInform.ScreenAdapter adapter;

    public ScreenAddClickListener(ShareBlockInform.ScreenAdapter.ScreenViewHolder holder, ShareBlockInform.ScreenAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ShareBlockInform inform = ParentFinder.find(holder.itemView, ShareBlockInform.class);
        int position = holder.getAdapterPosition();
        // Slots below existScreens.size() + screenBitmaps.size() show images. With 1 existing and
        // 2 picked, only position 3 or later opens the picker. A parent that is not found skips
        // the tap.
        if (inform != null && position >= inform.existScreens.size() + inform.screenBitmaps.size()) {
            holder.pickImage();
        }
    }
}
