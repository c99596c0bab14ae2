package com.lanvalio.sketch.lib.base;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Base of the app's full screens.
 */
public abstract class BaseAppCompatActivity extends BaseActivity {

    /**
     * Whether the app may read and write its files; requests nothing.
     */
    public boolean isAccessAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }
}
