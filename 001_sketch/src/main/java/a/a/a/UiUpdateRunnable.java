package a.a.a;

import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockActivity;

import java.util.List;

/**
 * Runs on the UI thread before each file of a more-block upload: shows which file (n/total and its
 * name) is going and resets the bar.
 */
public class UiUpdateRunnable implements Runnable {
    private final ShareMoreBlockActivity.UploadTask task;
    private final int index;
    private final List<UploadFileBean> files;

    public UiUpdateRunnable(ShareMoreBlockActivity.UploadTask task, int index, List<UploadFileBean> files) {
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
