package a.a.a;

import android.app.Activity;
import android.view.View;

import com.lanvalio.sketch.tools.NewKeyStoreActivity;

/**
 * The key store result dialog's button: after a success the screen closes with RESULT_OK; after
 * a failure the form stays for another try.
 */
public class KeyStoreDialogClickListener implements View.OnClickListener {
    private final NewKeyStoreActivity activity;
    private final AppDialog dialog;
    private final boolean isSuccess;
    private final String password;

    public KeyStoreDialogClickListener(NewKeyStoreActivity activity, AppDialog dialog, boolean isSuccess, String password) {
        this.activity = activity;
        this.dialog = dialog;
        this.isSuccess = isSuccess;
        this.password = password;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if (isSuccess) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
