/*
 * Closes the delete-comment dialog and does nothing else, so the comment stays.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Delete-comment dialog of the more-block detail, cancel: closes the dialog.
 */
public class CancelListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final AppDialog dialog;

    public CancelListener(SharedMoreBlocksDetailActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // An AppDialog button's own listener replaces the default close, so without this call the
        // dialog would stay open.
        dialog.dismiss();
    }
}
