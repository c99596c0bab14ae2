/*
 * Cancel button of the import name dialog: it removes the downloaded folder at the path given at
 * construction, so nothing is left on disk, and closes the dialog.
 */
package app.common.util;

import android.view.View;

import a.a.a.AppDialog;
import a.a.a.FileUtil;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

/**
 * Name dialog, cancel: deletes the downloaded folder and closes the dialog.
 */
public class ImportCancelListener implements View.OnClickListener {
    private final FileUtil files;
    private final String downloadPath;
    private final AppDialog dialog;

    public ImportCancelListener(SharedBlocksDetailActivity activity, FileUtil files, String downloadPath,
            AppDialog dialog) {
        this.files = files;
        this.downloadPath = downloadPath;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The folder is deleted before the dialog is dismissed.
        files.deletePath(downloadPath);
        dialog.dismiss();
    }
}
