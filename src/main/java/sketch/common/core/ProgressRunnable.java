package sketch.common.core;

import android.app.ProgressDialog;

import com.lanvalio.sketch.language.LanguageDetailActivity;
import com.lanvalio.sketch.language.MySharedLanguageActivity;

/**
 * Runs on the UI thread as a language download starts: the bar starts at 0 of 100.
 */
public class ProgressRunnable implements Runnable {
    private final ProgressDialog progressDialog;

    public ProgressRunnable(MySharedLanguageActivity.DownloadLanguageTask task) {
        progressDialog = task.progressDialog;
    }

    public ProgressRunnable(LanguageDetailActivity.DownloadLanguageTask task) {
        progressDialog = task.progressDialog;
    }

    @Override
    public void run() {
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
    }
}
