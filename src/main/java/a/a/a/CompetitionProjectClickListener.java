/*
 * Marks the tapped project row as the chosen one by storing its position on the shared adapter,
 * then has the holder draw the check mark.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.competition.CompetitionSubmitActivity;

/**
 * A project row tapped: it becomes the chosen project and shows the check mark.
 */
public class CompetitionProjectClickListener implements View.OnClickListener {
    private final CompetitionSubmitActivity.SubmitAdapter.SubmitViewHolder holder;
    private final CompetitionSubmitActivity.SubmitAdapter adapter;

    public CompetitionProjectClickListener(CompetitionSubmitActivity.SubmitAdapter.SubmitViewHolder holder, CompetitionSubmitActivity.SubmitAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // The position is read at tap time rather than bind time, so rows shifted by inserts or
        // removals report their current place.
        int position = holder.getAdapterPosition();
        // A negative position (-1) means the row is no longer bound to the list, so the tap is
        // ignored.
        if (position < 0) {
            return;
        }
        adapter.selectedIndex = position;
        holder.select(position);
    }
}
