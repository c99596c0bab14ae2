/*
 * Cancel button of the dialog that names a downloaded view: deletes the folder at downloadPath
 * through the given FileUtil, then dismisses the dialog; the activity field is kept but not used
 * here.
 */
package sketch.lib.util;

import android.view.View;

import a.a.a.AppDialog;
import a.a.a.FileUtil;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

/**
 * Name dialog, cancel: deletes the downloaded folder and closes the dialog.
 */
public class CancelImportClickListener implements View.OnClickListener {

    private final SharedViewsDetailActivity activity;
    private final FileUtil files;
    private final String downloadPath;
    private final AppDialog dialog;

    public CancelImportClickListener(SharedViewsDetailActivity activity, FileUtil files, String downloadPath, AppDialog dialog) {
        this.activity = activity;
        this.files = files;
        this.downloadPath = downloadPath;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        files.deletePath(downloadPath);
        dialog.dismiss();
    }
}
