package sketch.shared.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;

public class ResultDismissListener implements View.OnClickListener {
    private final PublishCompleteActivity activity;
    private final AlertDialogBuilder dialog;

    public ResultDismissListener(PublishCompleteActivity activity, AlertDialogBuilder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
