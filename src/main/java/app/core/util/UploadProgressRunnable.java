/*
 * Progress step of a block upload. It passes the task's progress dialog, the file index, the file
 * count and the file name to FileProgressRunnable.
 */
package app.core.util;

import app.common.util.FileProgressRunnable;

import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.shared.blocks.ShareBlockActivity;

import java.util.ArrayList;

/**
 * Progress of a block upload, before each file.
 */
public class UploadProgressRunnable extends FileProgressRunnable {

    public UploadProgressRunnable(ShareBlockActivity.ShareBlockUploadTask task, int index, ArrayList<UploadFileBean> files) {
        // index must lie in 0..files.size()-1, or files.get throws.
        super(task.progressDialog, index, files.size(), files.get(index).name);
    }
}
