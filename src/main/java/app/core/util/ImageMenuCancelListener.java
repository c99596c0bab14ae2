/*
 * Handles the cancel choice of the more-block screenshot menu. The holder is ignored, and a click
 * only dismisses the dialog.
 */
package app.core.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockInform;

/**
 * Keeps the more block's screenshot: closes the dialog.
 */
public class ImageMenuCancelListener implements View.OnClickListener {
    private final AppDialog dialog;

    public ImageMenuCancelListener(ShareMoreBlockInform.ImageAdapter.ImageViewHolder holder, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
