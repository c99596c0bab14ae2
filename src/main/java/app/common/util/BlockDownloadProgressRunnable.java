/*
 * Reports one file of a shared block download to the task's progress dialog. For example, index 0
 * of ["a", "b"] passes 0, 2 and "a".
 */
package app.common.util;

import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;

import java.util.ArrayList;

/**
 * Progress of a block download, before each file.
 */
public class BlockDownloadProgressRunnable extends FileProgressRunnable {

    public BlockDownloadProgressRunnable(SharedBlocksDetailActivity.BlockDownloadTask task, int index, ArrayList<String> fileNames) {
        super(task.progressDialog, index, fileNames.size(), fileNames.get(index));
    }
}
