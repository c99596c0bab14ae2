/*
 * Labels the upload task's progress dialog with the file now being sent and switches the dialog to
 * indeterminate.
 */
package sketch.shared.util;

import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;

import java.util.ArrayList;

/** Shows which file of the publish upload is on its way, as "n/total name". */
public class PublishUploadProgressRunnable implements Runnable {
    private final PublishCompleteActivity.UploadTask task;
    private final int index;
    private final ArrayList<UploadFileBean> files;

    public PublishUploadProgressRunnable(PublishCompleteActivity.UploadTask task, int index, ArrayList<UploadFileBean> files) {
        this.task = task;
        this.index = index;
        this.files = files;
    }

    @Override
    public void run() {
        // When the task has no dialog at run time, nothing happens.
        if (task.progressDialog != null) {
            task.progressDialog.setIndeterminate(true);
            // The count is one-based: index 0 of 3 files named app.apk shows 1/3 app.apk.
            task.progressDialog.setMessage((index + 1) + "/" + files.size() + " " + files.get(index).name);
        }
    }
}
