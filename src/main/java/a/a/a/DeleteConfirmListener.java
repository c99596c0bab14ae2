/*
 * Confirm button of the delete-shared-more-block dialog: starts the server deletion in the
 * background and closes the dialog at once.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Delete-shared-more-block dialog, confirm: deletes the shared more block on the server.
 */
public class DeleteConfirmListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final AppDialog dialog;

    public DeleteConfirmListener(SharedMoreBlocksDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The task is an inner class of the detail screen, hence activity.new; execute returns at
        // once, so the dialog closes while deletion runs.
        activity.new DeleteSharedBlockTask(activity.getApplicationContext()).execute();
        dialog.dismiss();
    }
}
