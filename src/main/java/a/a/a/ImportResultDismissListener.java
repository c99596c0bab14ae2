/*
 * Ties the import screen to its result dialog: however the dialog goes away, by the OK button or
 * by a cancel, the screen finishes with it.
 */
package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.tools.ImportProjectActivity;

/**
 * The import's result dialog closed: the screen closes too.
 */
public class ImportResultDismissListener implements DialogInterface.OnDismissListener {
    private final ImportProjectActivity activity;

    public ImportResultDismissListener(ImportProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
