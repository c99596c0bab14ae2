package sketch.lib.util;

import android.view.View;
import android.widget.EditText;

import a.a.a.AppDialog;
import app.common.util.InputValidator;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Name dialog, save: when the name is accepted, saves the downloaded view under it; otherwise the
 * dialog stays open with the validator's error.
 */
public class SaveViewClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final InputValidator validator;
    private final String downloadPath;
    private final EditText nameInput;
    private final AppDialog dialog;

    public SaveViewClickListener(SharedViewsDetailActivity activity, InputValidator validator, String downloadPath, EditText nameInput, AppDialog dialog) {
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
        activity.new SaveViewTask(activity.getApplicationContext(), downloadPath, nameInput.getText().toString().trim()).execute();
        dialog.dismiss();
    }
}
