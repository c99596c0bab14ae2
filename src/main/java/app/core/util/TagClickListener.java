/*
 * Click handler for an added-tag chip in the block-sharing form. It removes the tag at the chip's
 * position, redraws the list, refreshes the counters and hides the list once it is empty.
 */
package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * A tap on a tag chip removes that tag.
 */
public class TagClickListener implements View.OnClickListener {
    private final ShareBlockInform.TagAdapter.TagViewHolder holder;
    private final ShareBlockInform.TagAdapter adapter;

    public TagClickListener(ShareBlockInform.TagAdapter.TagViewHolder holder, ShareBlockInform.TagAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ShareBlockInform inform = ParentFinder.find(holder.itemView, ShareBlockInform.class);
        int position = holder.getAdapterPosition();
        if (inform == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        // remove(int) removes by index, not by value, so the adapter position is used as an index
        // into addedTags.
        inform.addedTags.remove(position);
        // Every row is redrawn, so the chips after the removed one get their shifted positions.
        adapter.notifyDataSetChanged();
        inform.updateCounters();
        if (inform.addedTags.isEmpty()) {
            inform.tagRecycler.setVisibility(View.GONE);
        }
    }
}
