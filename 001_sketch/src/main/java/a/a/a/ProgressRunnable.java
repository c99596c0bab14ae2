package a.a.a;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

import java.util.ArrayList;

/**
 * Runs on the UI thread before each file of a more-block download: shows which file (n/total and
 * its name) is coming and resets the bar.
 */
public class ProgressRunnable implements Runnable {
    private final SharedMoreBlocksDetailActivity.DownloadFilesTask task;
    private final int index;
    private final ArrayList<String> fileNames;

    public ProgressRunnable(SharedMoreBlocksDetailActivity.DownloadFilesTask task, int index, ArrayList<String> fileNames) {
        this.task = task;
        this.index = index;
        this.fileNames = fileNames;
    }

    @Override
    public void run() {
        if (task.progressDialog == null) {
            return;
        }
        task.progressDialog.setIndeterminate(true);
        task.progressDialog.setProgress(0);
        task.progressDialog.setMessage((index + 1) + "/" + fileNames.size() + " " + fileNames.get(index));
    }
}
