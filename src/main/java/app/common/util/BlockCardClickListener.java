/*
 * Handles a tap on a card in the shared blocks list. It records the tapped row on the adapter,
 * then opens the block detail through the activity only if the activity's check for 466 passes.
 */
package app.common.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Card click of the shared blocks list: after the permission check opens the row's detail (466).
 */
public class BlockCardClickListener implements View.OnClickListener {
    private final SharedBlocksListActivity.BlockAdapter.BlockViewHolder holder;
    private final SharedBlocksListActivity.BlockAdapter adapter;

    public BlockCardClickListener(SharedBlocksListActivity.BlockAdapter.BlockViewHolder holder,
            SharedBlocksListActivity.BlockAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        // NO_POSITION (-1) means the row is being removed or the data is changing. Ignoring the
        // tap keeps selectedPosition from being set to -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The selection stays on the adapter even when the check below fails.
        adapter.selectedPosition = position;
        // The row's context has to be the SharedBlocksListActivity itself for this cast to work.
        SharedBlocksListActivity activity = (SharedBlocksListActivity) holder.itemView.getContext();
        if (activity.checkPermission(466)) {
            SharedBlocksListActivity.openBlockDetailFor(activity);
        }
    }
}
