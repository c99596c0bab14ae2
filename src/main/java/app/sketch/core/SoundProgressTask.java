/*
 * Timer task that copies the player's position into one sound row. A tick on the timer thread
 * posts the same task to the main thread, where it reads the player and redraws the row.
 */
package app.sketch.core;

import android.os.Looper;

import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

import java.util.TimerTask;

/**
 * Timer tick of a playing sound: on the UI thread, the row takes the player's position.
 */
public class SoundProgressTask extends TimerTask {
    private final IncludedCollectionDetailActivity activity;
    private final int index;

    public SoundProgressTask(IncludedCollectionDetailActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        // Adapter updates must happen on the main thread, so a pass on any other thread only hands
        // the task off.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(this);
            return;
        }
        // A null or paused player leaves the row unchanged. index must be valid in soundList.
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            activity.soundList.get(index).curSoundPosition = activity.mediaPlayer.getCurrentPosition();
            activity.resourceAdapter.notifyItemChanged(index);
        }
    }
}
