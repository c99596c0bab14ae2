package sketch.lib.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Delete-comment dialog, cancel: closes the dialog.
 */
public class DeleteCommentCancelClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final AlertDialogBuilder dialog;

    public DeleteCommentCancelClickListener(SharedViewsDetailActivity activity, AlertDialogBuilder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
