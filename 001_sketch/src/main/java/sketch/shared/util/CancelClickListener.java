package sketch.shared.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;

/** Closes the APK upload confirmation; the step stays. */
public class CancelClickListener implements View.OnClickListener {
    private final PublishCheckUploadApk view;
    private final AlertDialogBuilder dialog;

    public CancelClickListener(PublishCheckUploadApk view, AlertDialogBuilder dialog) {
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
