package app.core.util;

import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.shared.blocks.ShareBlockActivity;

import java.util.ArrayList;

/**
 * Runs on the UI thread before each file of a block upload: shows which file (n/total and its
 * name) goes up and resets the bar.
 */
public class UploadProgressRunnable implements Runnable {
    private final ShareBlockActivity.ShareBlockUploadTask task;
    private final int index;
    private final ArrayList<UploadFileBean> files;

    public UploadProgressRunnable(ShareBlockActivity.ShareBlockUploadTask task, int index, ArrayList<UploadFileBean> files) {
        this.task = task;
        this.index = index;
        this.files = files;
    }

    @Override
    public void run() {
        if (task.progressDialog == null) {
            return;
        }
        task.progressDialog.setIndeterminate(true);
        task.progressDialog.setProgress(0);
        task.progressDialog.setMessage((index + 1) + "/" + files.size() + " " + files.get(index).name);
    }
}
