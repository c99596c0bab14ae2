package com.lanvalio.sketch.lib.base;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Base of the screens that ask for the storage permission before an action; the answer comes
 * back through the hooks.
 */
public abstract class BasePermissionAppCompatActivity extends BaseAppCompatActivity {

    /**
     * True when the permission is there; otherwise asks for it and the caller waits for a hook.
     */
    public boolean checkPermission(int requestCode) {
        if (isAccessAllowed()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onPermissionDenied();
        } else {
            onPermissionDeniedForGood();
        }
    }

    /** The permission was granted for the action of requestCode. */
    public void onPermissionGranted(int requestCode) {
    }

    /** The permission was refused. */
    public void onPermissionDenied() {
    }

    /** The permission was refused for good. */
    public void onPermissionDeniedForGood() {
    }

    /** The screens open the app settings themselves. */
    public void openAppSettings(int requestCode) {
    }
}
