package a.a.a;

import android.app.ProgressDialog;

import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.competition.CompetitionSubmitActivity;
import com.lanvalio.sketch.tools.ImportProjectActivity;

import java.util.ArrayList;

/**
 * Runs on the UI thread before each file of an upload or a download: shows "n/total" and resets
 * the bar until the file's first bytes move it.
 */
public class ProgressUpdateRunnable implements Runnable {
    private final ProgressDialog progressDialog;
    private final int fileNumber;
    private final int fileCount;

    /** fileNumber counts from 1. */
    public ProgressUpdateRunnable(CompetitionSubmitActivity.SubmitTask task, int fileNumber, ArrayList<UploadFileBean> files) {
        this.progressDialog = task.progressDialog;
        this.fileNumber = fileNumber;
        this.fileCount = files.size();
    }

    /** index counts from 0 and is shown so: the first file reads as 0 of count (files done). */
    public ProgressUpdateRunnable(ImportProjectActivity.ProjectDownloadTask task, int index, int count) {
        this.progressDialog = task.progressDialog;
        this.fileNumber = index;
        this.fileCount = count;
    }

    @Override
    public void run() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(fileNumber + "/" + fileCount);
    }
}
