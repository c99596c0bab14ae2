package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.tools.ImportProjectActivity;

/**
 * The import's result dialog closed: the screen closes too.
 */
public class ErrorDialogDismissListener implements DialogInterface.OnDismissListener {
    private final ImportProjectActivity activity;

    public ErrorDialogDismissListener(ImportProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
