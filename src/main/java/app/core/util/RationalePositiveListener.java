package app.core.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Opens this app's settings page, where the permission can be granted; on return the screen
 * checks again under requestCode.
 */
public class RationalePositiveListener implements View.OnClickListener {
    private final SubscribeActivity activity;
    private final int requestCode;
    private final AppDialog dialog;

    public RationalePositiveListener(SubscribeActivity activity, int requestCode, AppDialog dialog) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
        dialog.dismiss();
    }
}
