/*
 * One progress step of a view download: passes the task's progress dialog, the file's index, the
 * file count and that file's name to FileProgressRunnable.
 */
package sketch.lib.util;

import app.common.util.FileProgressRunnable;

import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import java.util.ArrayList;

/**
 * Progress of a view download, before each file.
 */
public class DownloadProgressUpdater extends FileProgressRunnable {

    public DownloadProgressUpdater(SharedViewsDetailActivity.DownloadViewTask task, int index, ArrayList<String> fileNames) {
        super(task.progressDlg, index, fileNames.size(), fileNames.get(index));
    }
}
