/*
 * Dismiss listener for the publish screen's message dialogs; closing one of them starts no further
 * action, so onDismiss does nothing.
 */
package a.a.a;

import android.content.DialogInterface;

import com.lanvalio.sketch.publish.ManagePublishActivity;

/** The list's message dialogs need nothing more once closed. */
public class PublishDialogDismissListener implements DialogInterface.OnDismissListener {
    private final ManagePublishActivity activity;

    public PublishDialogDismissListener(ManagePublishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
