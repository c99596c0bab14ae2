package app.sketch.core;

import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * Before each archive: the progress dialog counts the file ("2/3") and starts its bar again.
 */
public class DownloadProgressRunnable implements Runnable {
    private final IncludedCollectionDetailActivity.ResourceDownloadTask task;
    private final int index;
    private final int count;

    public DownloadProgressRunnable(IncludedCollectionDetailActivity.ResourceDownloadTask task, int index, int count) {
        this.task = task;
        this.index = index;
        this.count = count;
    }

    @Override
    public void run() {
        task.progressDialog.setIndeterminate(true);
        task.progressDialog.setMessage((index + 1) + "/" + count);
    }
}
