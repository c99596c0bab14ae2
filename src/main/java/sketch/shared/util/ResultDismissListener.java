/*
 * Button of the publish result dialog: a click only dismisses the dialog and leaves
 * PublishCompleteActivity open.
 */
package sketch.shared.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;

public class ResultDismissListener implements View.OnClickListener {
    private final PublishCompleteActivity activity;
    private final AppDialog dialog;

    public ResultDismissListener(PublishCompleteActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
