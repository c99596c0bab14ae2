/*
 * Reports one file of a more-block upload to the upload task's progress dialog.
 */
package a.a.a;

import app.common.util.FileProgressRunnable;

import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.shared.moreblocks.ShareMoreBlockActivity;

import java.util.List;

/**
 * Progress of a more-block upload, before each file.
 */
public class UiUpdateRunnable extends FileProgressRunnable {

    public UiUpdateRunnable(ShareMoreBlockActivity.UploadTask task, int index, List<UploadFileBean> files) {
        // The index must lie in 0..files.size()-1 or get throws. For example, index 1 of three
        // files passes 1, 3 and the second file's name.
        super(task.progressDialog, index, files.size(), files.get(index).name);
    }
}
