/*
 * Prepared callback of the sound player, tied to the index of the row being played.
 */
package app.sketch.core;

import android.media.MediaPlayer;

import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * A prepared sound starts playing, with its row's position ticking.
 */
public class SoundPreparedListener implements MediaPlayer.OnPreparedListener {
    private final IncludedCollectionDetailActivity activity;
    private final int index;

    public SoundPreparedListener(IncludedCollectionDetailActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player is started only after it is prepared, which is why the start sits here. The
        // progress timer for index then starts and that row is redrawn.
        mediaPlayer.start();
        activity.startProgressTimer(index);
        activity.resourceAdapter.notifyItemChanged(index);
    }
}
