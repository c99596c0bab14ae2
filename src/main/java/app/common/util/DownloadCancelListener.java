package app.common.util;

import android.content.DialogInterface;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Download progress dialog of a shared block cancelled: stops the download.
 */
public class DownloadCancelListener implements DialogInterface.OnCancelListener {
    private final SharedBlocksDetailActivity.BlockDownloadTask task;

    public DownloadCancelListener(SharedBlocksDetailActivity.BlockDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
