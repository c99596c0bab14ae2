/*
 * Click handler for a shared more-blocks card: it stores the tapped position in the adapter and
 * opens the detail screen when the permission check passes.
 */
package app.common.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/**
 * Card click of the shared more-blocks list: after the permission check (467) opens the detail.
 */
public class MoreBlockItemClickListener implements View.OnClickListener {
    private final SharedMoreBlocksListActivity.BlockAdapter.BlockViewHolder holder;
    private final SharedMoreBlocksListActivity.BlockAdapter adapter;

    public MoreBlockItemClickListener(SharedMoreBlocksListActivity.BlockAdapter.BlockViewHolder holder,
            SharedMoreBlocksListActivity.BlockAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Stored before the check, so it holds the tapped row even when the detail does not open.
        adapter.clickedPosition = position;
        // The cast requires the card's context to be the list screen itself.
        SharedMoreBlocksListActivity activity = (SharedMoreBlocksListActivity) v.getContext();
        if (activity.checkPermission(467)) {
            activity.openDetailActivity();
        }
    }
}
