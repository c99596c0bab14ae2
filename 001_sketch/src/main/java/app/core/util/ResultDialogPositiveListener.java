package app.core.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Closes the result dialog; its dismiss listener then ends the screen.
 */
public class ResultDialogPositiveListener implements View.OnClickListener {
    private final AlertDialogBuilder dialog;

    public ResultDialogPositiveListener(SubscribeActivity activity, AlertDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
