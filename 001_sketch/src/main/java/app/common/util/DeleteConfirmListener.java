package app.common.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Delete-comment dialog, confirm: deletes the chosen comment and closes the dialog.
 */
public class DeleteConfirmListener implements View.OnClickListener {
    private final SharedBlocksDetailActivity activity;
    private final AlertDialogBuilder dialog;

    public DeleteConfirmListener(SharedBlocksDetailActivity activity, AlertDialogBuilder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.requestDelete();
        dialog.dismiss();
    }
}
