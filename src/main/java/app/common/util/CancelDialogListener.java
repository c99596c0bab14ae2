package app.common.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Cancel of a shared block's confirm dialogs: closes the dialog.
 */
public class CancelDialogListener implements View.OnClickListener {
    private final AppDialog dialog;

    public CancelDialogListener(SharedBlocksDetailActivity activity, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
