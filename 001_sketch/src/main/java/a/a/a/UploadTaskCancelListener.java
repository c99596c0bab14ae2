package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.publish.ManagePublishActivity;

public class UploadTaskCancelListener implements DialogInterface.OnCancelListener {
    private final ManagePublishActivity.UploadTask task;

    public UploadTaskCancelListener(ManagePublishActivity.UploadTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
