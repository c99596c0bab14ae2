package app.core.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Closes the result dialog; its dismiss listener then ends the screen.
 */
public class ResultDialogPositiveListener implements View.OnClickListener {
    private final AppDialog dialog;

    public ResultDialogPositiveListener(SubscribeActivity activity, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
