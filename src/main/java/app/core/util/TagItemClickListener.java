/*
 * Click handler for an added-tag chip on the more-block describe step. The chip's adapter position
 * is the index removed from the form's addedTags; the list and counters are then refreshed.
 */
package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * A tap on a tag chip of the more-block describe step removes that tag.
 */
public class TagItemClickListener implements View.OnClickListener {
    private final ShareMoreBlockInform.TagAdapter.TagViewHolder holder;
    private final ShareMoreBlockInform.TagAdapter adapter;

    public TagItemClickListener(ShareMoreBlockInform.TagAdapter.TagViewHolder holder, ShareMoreBlockInform.TagAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ShareMoreBlockInform inform = ParentFinder.find(holder.itemView, ShareMoreBlockInform.class);
        int position = holder.getAdapterPosition();
        // A null form or NO_POSITION (-1) ends the tap early, since -1 is not a valid index for
        // remove.
        if (inform == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        inform.addedTags.remove(position);
        adapter.notifyDataSetChanged();
        // updateCounters runs after the removal, so it sees the shortened list.
        inform.updateCounters();
    }
}
