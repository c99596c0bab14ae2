package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * More-block download dialog cancelled: stops the download and deletes what it wrote.
 */
public class DownloadCancelListener implements DialogInterface.OnCancelListener {
    private final SharedMoreBlocksDetailActivity.DownloadFilesTask task;

    public DownloadCancelListener(SharedMoreBlocksDetailActivity.DownloadFilesTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
        task.fileUtil.deletePath(task.downloadPath);
    }
}
