package sketch.shared.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.PublishActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;

/** Confirms the APK upload choice: closes the dialog and goes to the next step. */
public class ConfirmClickListener implements View.OnClickListener {
    private final PublishCheckUploadApk view;
    private final AppDialog dialog;

    public ConfirmClickListener(PublishCheckUploadApk view, AppDialog dialog) {
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        ((PublishActivity) view.hostContext).goNextStep();
    }
}
