/*
 * Click handler for a suggested tag chip on the more-block describe step. The chip's current
 * adapter position selects the suggestion string, and that string goes to the form's addTag.
 */
package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.common.util.ParentFinder;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * A tap on a suggested tag of the more-block describe step adds it.
 */
public class SuggestionClickListener implements View.OnClickListener {
    private final ShareMoreBlockInform.SuggestionAdapter.SuggestionViewHolder holder;
    private final ShareMoreBlockInform.SuggestionAdapter adapter;

    public SuggestionClickListener(ShareMoreBlockInform.SuggestionAdapter.SuggestionViewHolder holder, ShareMoreBlockInform.SuggestionAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ShareMoreBlockInform inform = ParentFinder.find(holder.itemView, ShareMoreBlockInform.class);
        int position = holder.getAdapterPosition();
        // A null form means the row's view has no describe screen above it. NO_POSITION is -1,
        // from a row being removed or not laid out. Either case ends the tap without reading the
        // list.
        if (inform != null && position != RecyclerView.NO_POSITION) {
            inform.addTag(adapter.suggestions.get(position));
        }
    }
}
