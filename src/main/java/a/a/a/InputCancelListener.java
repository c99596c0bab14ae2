/*
 * Cancel button of the name dialog after a more-block download: removes the unpacked download
 * folder and closes the dialog, so nothing is imported.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

/**
 * Name dialog of the more-block download, cancel: deletes the downloaded folder and closes the
 * dialog.
 */
public class InputCancelListener implements View.OnClickListener {
    private final SharedMoreBlocksDetailActivity activity;
    private final FileUtil files;
    private final String downloadPath;
    private final AppDialog dialog;

    public InputCancelListener(SharedMoreBlocksDetailActivity activity, FileUtil files, String downloadPath, AppDialog dialog) {
        this.activity = activity;
        this.files = files;
        this.downloadPath = downloadPath;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Deletes the whole folder tree first so no unused download is left behind; nothing
        // happens when the folder is already gone.
        files.deletePath(downloadPath);
        dialog.dismiss();
    }
}
