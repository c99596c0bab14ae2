/*
 * Confirm button of the delete-comment dialog: starts the activity's comment deletion, then
 * dismisses the dialog; startDeleteComment takes no argument, as the comment id was stored on the
 * activity when menu item 2 was chosen.
 */
package sketch.lib.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Delete-comment dialog, confirm: deletes the chosen comment.
 */
public class DeleteCommentConfirmClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final AppDialog dialog;

    public DeleteCommentConfirmClickListener(SharedViewsDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.startDeleteComment();
        dialog.dismiss();
    }
}
