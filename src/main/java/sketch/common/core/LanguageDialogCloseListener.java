package sketch.common.core;

import android.app.Activity;
import android.view.View;

import a.a.a.AppDialog;

/**
 * A dialog button that only closes its dialog (the OK of an error, an import or a missing file,
 * and the upload dialog's cancel).
 */
public class LanguageDialogCloseListener implements View.OnClickListener {
    private final AppDialog dialog;

    public LanguageDialogCloseListener(Activity activity, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
