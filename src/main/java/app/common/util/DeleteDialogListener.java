package app.common.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Delete dialog of a shared block, confirm: deletes the share and closes the dialog.
 */
public class DeleteDialogListener implements View.OnClickListener {
    private final SharedBlocksDetailActivity activity;
    private final AppDialog dialog;

    public DeleteDialogListener(SharedBlocksDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.new SharedBlockDeleteTask(activity.getApplicationContext()).execute();
        dialog.dismiss();
    }
}
