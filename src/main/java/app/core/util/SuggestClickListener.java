/*
 * Click handler for a suggested tag chip in the block-sharing form. The chip's adapter position
 * selects the suggestion string, which is passed to the form's addTag.
 */
package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * A tap on a suggested tag adds it.
 */
public class SuggestClickListener implements View.OnClickListener {
    private final ShareBlockInform.SuggestAdapter.SuggestViewHolder holder;
    private final ShareBlockInform.SuggestAdapter adapter;

    public SuggestClickListener(ShareBlockInform.SuggestAdapter.SuggestViewHolder holder, ShareBlockInform.SuggestAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ShareBlockInform inform = ParentFinder.find(holder.itemView, ShareBlockInform.class);
        int position = holder.getAdapterPosition();
        // NO_POSITION (-1) belongs to a row that is being removed or is not yet laid out. Skipping
        // it keeps suggestions.get from reading index -1.
        if (inform != null && position != RecyclerView.NO_POSITION) {
            inform.addTag(adapter.suggestions.get(position));
        }
    }
}
