/*
 * Confirm button of the delete-comment dialog: asks the detail screen to delete the marked
 * comment, then closes the dialog.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Delete-comment dialog of the more-block detail, confirm: deletes the chosen comment.
 */
public class ConfirmListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final AppDialog dialog;

    public ConfirmListener(SharedMoreBlocksDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The comment deleted is the one whose id OptionListener stored in activity.commentId
        // before opening this dialog.
        activity.requestDeleteComment();
        dialog.dismiss();
    }
}
