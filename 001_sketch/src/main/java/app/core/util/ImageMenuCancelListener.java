package app.core.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * Keeps the more block's screenshot: closes the dialog.
 */
public class ImageMenuCancelListener implements View.OnClickListener {
    private final AlertDialogBuilder dialog;

    public ImageMenuCancelListener(ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder, AlertDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
