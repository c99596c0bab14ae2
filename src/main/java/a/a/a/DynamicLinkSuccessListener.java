package a.a.a;

import android.net.Uri;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.tools.ImportProjectActivity;

import app.common.util.ToastUtil;

/**
 * The shared-project link arrived: its last path segment is the project's key. No link or no
 * key closes the screen.
 */
public class DynamicLinkSuccessListener implements DynamicLinks.SuccessListener {
    private final ImportProjectActivity activity;

    public DynamicLinkSuccessListener(ImportProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Uri link) {
        String key = link == null ? null : link.getLastPathSegment();
        if (key == null || key.trim().isEmpty()) {
            ToastUtil.makeText(activity.getApplicationContext(), R.string.common_error_retry, Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        activity.projectKey = key;
        activity.loadProjectInfo(key);
    }
}
