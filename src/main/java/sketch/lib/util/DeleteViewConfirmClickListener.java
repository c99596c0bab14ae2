/*
 * Confirm button of the delete-shared-view dialog: starts the activity's DeleteViewTask, then
 * dismisses the dialog.
 */
package sketch.lib.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Delete-shared-view dialog, confirm: deletes the shared view on the server.
 */
public class DeleteViewConfirmClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final AppDialog dialog;

    public DeleteViewConfirmClickListener(SharedViewsDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The task is an inner class of the activity, hence activity.new; it gets the application
        // context, not the activity.
        activity.new DeleteViewTask(activity.getApplicationContext()).execute();
        dialog.dismiss();
    }
}
