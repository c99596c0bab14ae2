/*
 * Cancel callback of the download progress dialog. An OnCancelListener fires only when the dialog
 * is cancelled, not on a plain dismiss. cancel(true) also asks to interrupt the running download
 * work.
 */
package app.sketch.core;

import android.content.DialogInterface;

import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * A cancelled progress dialog cancels the download.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final IncludedCollectionDetailActivity.ResourceDownloadTask task;

    public ProgressCancelListener(IncludedCollectionDetailActivity.ResourceDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
