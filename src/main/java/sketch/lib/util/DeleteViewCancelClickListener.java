/*
 * Cancel button of the delete-shared-view dialog: it only dismisses the dialog, so no
 * DeleteViewTask is started and the shared view stays.
 */
package sketch.lib.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Delete-shared-view dialog, cancel: closes the dialog.
 */
public class DeleteViewCancelClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final AppDialog dialog;

    public DeleteViewCancelClickListener(SharedViewsDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
