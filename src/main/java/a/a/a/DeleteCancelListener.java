/*
 * Closes the delete-shared-more-block dialog and does nothing else, so the more block stays on the
 * server.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Delete-shared-more-block dialog, cancel: closes the dialog.
 */
public class DeleteCancelListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final AppDialog dialog;

    public DeleteCancelListener(SharedMoreBlocksDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Needed because an AppDialog button's listener replaces the default close; without it the
        // dialog stays open.
        dialog.dismiss();
    }
}
