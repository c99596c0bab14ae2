package a.a.a;

import android.view.View;

import com.lanvalio.sketch.tools.ImportProjectActivity;

/**
 * The OK button of the import's result dialog; the dialog's dismiss listener then closes the
 * screen.
 */
public class ImportResultOkListener implements View.OnClickListener {
    private final ImportProjectActivity activity;
    private final AppDialog dialog;

    public ImportResultOkListener(ImportProjectActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
