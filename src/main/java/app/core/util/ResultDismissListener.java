/*
 * Dismiss callback that holds a fixed result code and intent for the purchase screen's caller.
 */
package app.core.util;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * However the result dialog closes, the screen hands the given result back and finishes.
 */
public class ResultDismissListener implements DialogInterface.OnDismissListener {
    private final SubscribeActivity activity;
    private final int resultCode;
    private final Intent data;

    public ResultDismissListener(SubscribeActivity activity, int resultCode, Intent data) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The result must be set before finish, because the caller only receives a result that is
        // set while the activity is still running.
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
