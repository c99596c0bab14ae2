/*
 * Confirm button of the delete-comment dialog: on a tap it asks the detail screen given at
 * construction to delete, then closes the dialog it was built with.
 */
package app.common.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Delete-comment dialog, confirm: deletes the chosen comment and closes the dialog.
 */
public class DeleteConfirmListener implements View.OnClickListener {
    private final SharedBlocksDetailActivity activity;
    private final AppDialog dialog;

    public DeleteConfirmListener(SharedBlocksDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The request goes to the screen before the dialog is dismissed.
        activity.requestDelete();
        dialog.dismiss();
    }
}
