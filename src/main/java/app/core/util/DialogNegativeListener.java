/*
 * Handles the cancel choice of the screenshot removal dialog. The holder is accepted but not used,
 * and a click only dismisses the dialog.
 */
package app.core.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * Keeps the screenshot: closes the dialog.
 */
public class DialogNegativeListener implements View.OnClickListener {
    private final AppDialog dialog;

    public DialogNegativeListener(ShareBlockInform.ScreenAdapter.ScreenViewHolder holder, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
