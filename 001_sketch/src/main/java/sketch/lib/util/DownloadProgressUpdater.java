package sketch.lib.util;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import java.util.ArrayList;

/**
 * Runs on the UI thread before each file of a download: shows which file (n/total and its name)
 * is coming and resets the bar.
 */
public class DownloadProgressUpdater implements Runnable {

    private final SharedViewsDetailActivity.DownloadViewTask task;
    private final int index;
    private final ArrayList<String> fileNames;

    public DownloadProgressUpdater(SharedViewsDetailActivity.DownloadViewTask task, int index, ArrayList<String> fileNames) {
        this.task = task;
        this.index = index;
        this.fileNames = fileNames;
    }

    @Override
    public void run() {
        if (task.progressDlg == null) {
            return;
        }
        task.progressDlg.setIndeterminate(true);
        task.progressDlg.setProgress(0);
        task.progressDlg.setMessage((index + 1) + "/" + fileNames.size() + " " + fileNames.get(index));
    }
}
