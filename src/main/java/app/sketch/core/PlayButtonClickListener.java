/*
 * Click handler for the play icon of a sound row. It reads the row's current adapter position and
 * asks the host activity to toggle playback of that entry in the adapter's items.
 */
package app.sketch.core;

import android.view.View;

import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * Play icon of a sound row: plays, pauses or resumes that sound.
 */
public class PlayButtonClickListener implements View.OnClickListener {
    private final IncludedCollectionDetailActivity.ResourceListAdapter.SoundViewHolder holder;
    private final IncludedCollectionDetailActivity.ResourceListAdapter adapter;

    public PlayButtonClickListener(IncludedCollectionDetailActivity.ResourceListAdapter.SoundViewHolder holder,
            IncludedCollectionDetailActivity.ResourceListAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, given for a row that is being removed or is not yet
        // bound; the tap is ignored then.
        if (position != -1) {
            ((IncludedCollectionDetailActivity) view.getContext()).togglePlayback(adapter.items, position);
        }
    }
}
