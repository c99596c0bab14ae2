/*
 * Shows a short toast saying the build was cancelled, using the build task's context; as a
 * Runnable it can be handed to whatever runs it on the UI thread.
 */
package app.core.common;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import app.common.util.ToastUtil;

import android.widget.Toast;

/** Tells the user that the compile check was cancelled. */
public class BuildCancelledRunnable implements Runnable {
    private final PublishActivity.PublishBuildTask task;

    public BuildCancelledRunnable(PublishActivity.PublishBuildTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ToastUtil.makeText(task.context, R.string.publish_build_cancelled, Toast.LENGTH_SHORT).show();
    }
}
