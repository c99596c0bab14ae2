package sketch.lib.util;

import android.content.DialogInterface;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Download progress dialog cancelled: stops the download and deletes what it wrote.
 */
public class DownloadCancelListener implements DialogInterface.OnCancelListener {

    private final SharedViewsDetailActivity.DownloadViewTask task;

    public DownloadCancelListener(SharedViewsDetailActivity.DownloadViewTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        task.fileUtil.deletePath(task.downloadPath);
    }
}
