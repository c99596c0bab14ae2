package a.a.a;

import android.view.View;
import android.widget.EditText;

import app.common.util.InputValidator;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Name dialog of the more-block download, save: when the name is accepted, imports the downloaded
 * more block under it; otherwise the dialog stays open with the validator's error.
 */
public class InputConfirmListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final InputValidator validator;
    private final String downloadPath;
    private final EditText nameInput;
    private final AppDialog dialog;

    public InputConfirmListener(SharedMoreBlocksDetailActivity activity, InputValidator validator, String downloadPath, EditText nameInput, AppDialog dialog) {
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
        activity.new UnpackResourcesTask(activity.getApplicationContext(), downloadPath, nameInput.getText().toString().trim()).execute();
        dialog.dismiss();
    }
}
