package app.common.util;

import android.app.ProgressDialog;

/**
 * Runs on the UI thread before each file of a download or upload: shows which file (n/total and
 * its name) goes and resets the bar.
 */
public class FileProgressRunnable implements Runnable {
    private final ProgressDialog dialog;
    private final int index;
    private final int count;
    private final String name;

    public FileProgressRunnable(ProgressDialog dialog, int index, int count, String name) {
        this.dialog = dialog;
        this.index = index;
        this.count = count;
        this.name = name;
    }

    @Override
    public void run() {
        if (dialog == null) {
            return;
        }
        dialog.setIndeterminate(true);
        dialog.setProgress(0);
        dialog.setMessage((index + 1) + "/" + count + " " + name);
    }
}
