package sketch.lib.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Delete-comment dialog, confirm: deletes the chosen comment.
 */
public class DeleteCommentConfirmClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final AlertDialogBuilder dialog;

    public DeleteCommentConfirmClickListener(SharedViewsDetailActivity activity, AlertDialogBuilder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.startDeleteComment();
        dialog.dismiss();
    }
}
