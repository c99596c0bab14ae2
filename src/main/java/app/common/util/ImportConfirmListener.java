package app.common.util;

import android.view.View;
import android.widget.EditText;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Name dialog, save: when the name is accepted, imports the downloaded block under it; otherwise
 * the dialog stays open with the validator's error.
 */
public class ImportConfirmListener implements View.OnClickListener {
    private final SharedBlocksDetailActivity activity;
    private final InputValidator validator;
    private final String downloadPath;
    private final EditText nameInput;
    private final AppDialog dialog;

    public ImportConfirmListener(SharedBlocksDetailActivity activity, InputValidator validator, String downloadPath,
            EditText nameInput, AppDialog dialog) {
        this.activity = activity;
        this.validator = validator;
        this.downloadPath = downloadPath;
        this.nameInput = nameInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (!validator.validate()) {
            return;
        }
        activity.new BlockImportTask(activity.getApplicationContext(), downloadPath, nameInput.getText().toString().trim()).execute();
        dialog.dismiss();
    }
}
