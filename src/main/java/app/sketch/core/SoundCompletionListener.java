/*
 * Completion callback of the sound player. When a sound ends, the activity's stopPlayback receives
 * the row list this listener was built with.
 */
package app.sketch.core;

import android.media.MediaPlayer;

import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.SelectableBean;
import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

import java.util.ArrayList;

/**
 * A sound played to its end: its row goes back to the start.
 */
public class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    private final IncludedCollectionDetailActivity activity;
    private final ArrayList<? extends SelectableBean> list;

    public SoundCompletionListener(IncludedCollectionDetailActivity activity, ArrayList<? extends SelectableBean> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The cast is unchecked: generics are erased, so it cannot fail here. The list must really
        // hold ProjectResourceBean entries for stopPlayback to read them.
        activity.stopPlayback((ArrayList<ProjectResourceBean>) list);
    }
}
