/*
 * Cancelling the import's progress dialog, by back key or outside tap, cancels the project
 * download task.
 */
package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.tools.ImportProjectActivity;

/**
 * The import's progress dialog cancelled: stops the download.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final ImportProjectActivity.ProjectDownloadTask task;

    public ProgressCancelListener(ImportProjectActivity.ProjectDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The true argument also interrupts the worker thread, so a blocked read can end early.
        task.cancel(true);
    }
}
