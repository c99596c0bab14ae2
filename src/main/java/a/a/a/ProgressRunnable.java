/*
 * Feeds the download task's progress dialog with the index of the file about to be fetched, the
 * file count and that file's name.
 */
package a.a.a;

import app.common.util.FileProgressRunnable;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

import java.util.ArrayList;

/**
 * Progress of a more-block download, before each file.
 */
public class ProgressRunnable extends FileProgressRunnable {

    public ProgressRunnable(SharedMoreBlocksDetailActivity.DownloadFilesTask task, int index, ArrayList<String> fileNames) {
        // index must lie within fileNames; for example, index 2 of 5 names passes 2, 5 and the
        // third name.
        super(task.progressDialog, index, fileNames.size(), fileNames.get(index));
    }
}
