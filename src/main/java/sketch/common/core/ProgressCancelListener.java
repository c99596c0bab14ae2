/*
 * Ties a download's progress dialog to its task: cancelling the dialog calls cancel(true) on the
 * task given at construction.
 */
package sketch.common.core;

import android.content.DialogInterface;

import a.a.a.ProgressTask;

/**
 * A download's progress dialog cancelled: stops the download.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final ProgressTask task;

    public ProgressCancelListener(ProgressTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
