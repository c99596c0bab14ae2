/*
 * Posted once per downloaded file of a PublishImportTask to update its progress dialog: the bar
 * turns indeterminate and the message shows a one-based file count.
 */
package a.a.a;

import com.lanvalio.sketch.publish.ManagePublishActivity;

/** Shows which of the project's files is being downloaded, as "n/total". */
public class PublishImportProgressRunnable implements Runnable {
    private final ManagePublishActivity.PublishImportTask task;
    private final int index;
    private final int count;

    public PublishImportProgressRunnable(ManagePublishActivity.PublishImportTask task, int index, int count) {
        this.task = task;
        this.index = index;
        this.count = count;
    }

    @Override
    public void run() {
        task.progressDialog.setIndeterminate(true);
        // index counts from 0, so the first of 5 files shows 1/5.
        task.progressDialog.setMessage((index + 1) + "/" + count);
    }
}
