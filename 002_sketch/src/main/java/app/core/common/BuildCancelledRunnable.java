package app.core.common;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import app.common.util.ToastUtil;

/** Tells the user that the compile check was cancelled. */
public class BuildCancelledRunnable implements Runnable {
    private final PublishActivity.PublishBuildTask task;

    public BuildCancelledRunnable(PublishActivity.PublishBuildTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ToastUtil.makeText(task.context, R.string.publish_build_cancelled, 0).show();
    }
}
