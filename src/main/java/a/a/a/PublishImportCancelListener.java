/*
 * When the import progress dialog is cancelled, this cancels its PublishImportTask with
 * interruption allowed, so a blocked download can stop.
 */
package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.publish.ManagePublishActivity;

public class PublishImportCancelListener implements DialogInterface.OnCancelListener {
    private final ManagePublishActivity.PublishImportTask task;

    public PublishImportCancelListener(ManagePublishActivity.PublishImportTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
