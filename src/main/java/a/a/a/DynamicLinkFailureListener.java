/*
 * Handles a failed read of an incoming shared-project link: shows the retry toast and closes the
 * import screen, as there is no project to load.
 */
package a.a.a;

import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.tools.ImportProjectActivity;

import app.common.util.ToastUtil;

/**
 * The link could not be read: a toast, and the screen closes.
 */
public class DynamicLinkFailureListener implements DynamicLinks.FailureListener {
    private final ImportProjectActivity activity;

    public DynamicLinkFailureListener(ImportProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception exception) {
        // The application context lets the toast outlive the screen that finishes on the next
        // line.
        ToastUtil.makeText(activity.getApplicationContext(), R.string.common_error_retry, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
