package app.common.util;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

import java.util.ArrayList;

/**
 * Runs on the UI thread before each file of a block download: shows which file (n/total and its
 * name) is coming and resets the bar.
 */
public class ProgressUpdateRunnable2 implements Runnable {
    private final SharedBlocksDetailActivity.BlockDownloadTask task;
    private final int index;
    private final ArrayList<String> fileNames;

    public ProgressUpdateRunnable2(SharedBlocksDetailActivity.BlockDownloadTask task, int index, ArrayList<String> fileNames) {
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
