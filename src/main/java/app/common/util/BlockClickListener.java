/*
 * Keeps a single chosen block in the favourite-block step of the share wizard. A tap clears
 * isSelected on the previously chosen bean, sets it on the tapped one and redraws the list. The
 * adapter's selectedPosition and the beans' isSelected flags are updated together, so the two stay
 * in step.
 */
package app.common.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockSelectFavoriteBlock;

/**
 * Tap on a favourite more block of the share wizard: that block becomes the chosen one.
 */
public class BlockClickListener implements View.OnClickListener {
    private final ShareMoreBlockSelectFavoriteBlock.BlockAdapter.BlockViewHolder holder;
    private final ShareMoreBlockSelectFavoriteBlock.BlockAdapter adapter;

    public BlockClickListener(ShareMoreBlockSelectFavoriteBlock.BlockAdapter.BlockViewHolder holder,
            ShareMoreBlockSelectFavoriteBlock.BlockAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // Taps on a row that is being removed or rebound are ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The step is found by walking up from the tapped view, so the row has to sit inside a
        // ShareMoreBlockSelectFavoriteBlock.
        ShareMoreBlockSelectFavoriteBlock step = ParentFinder.find(v, ShareMoreBlockSelectFavoriteBlock.class);
        adapter.previousSelected = adapter.selectedPosition;
        // -1 means nothing was chosen yet. A first tap on row 2 only sets row 2; a later tap on
        // row 0 clears row 2 and sets row 0. Tapping the same row again clears it and sets it
        // again, so it stays chosen.
        if (adapter.previousSelected != -1) {
            step.blocks.get(adapter.previousSelected).isSelected = false;
        }
        adapter.selectedPosition = position;
        step.blocks.get(position).isSelected = true;
        // The whole list is redrawn because both the old row and the new row change.
        adapter.notifyDataSetChanged();
    }
}
