package a.a.a;

import android.os.Environment;

import java.io.File;

/**
 * The app's storage paths. All lie under the app's external files folder (spelled without a
 * Context); nothing is created here.
 */
public class AdConfig {
    /** Ad placements; index 3 is the native ad of the shared lists (the ad stand-in ignores it). */
    public static final String[] AD_UNIT_IDS = {"", "", "", ""};

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lanvalio.sketch/files";
    }

    /** Shared views and blocks are unpacked in its sub-folders. */
    public static String getDownloadPath() {
        return getRootPath() + File.separator + "download";
    }

    /** Downloaded shared more blocks are unpacked in its sub-folders. */
    public static String getMoreBlockDownloadPath() {
        return getRootPath() + File.separator + "more_block_download";
    }

    /** Scratch folder of the share uploads; its users empty and delete it. */
    public static String getTempPath() {
        return getRootPath() + File.separator + "tmp";
    }
}
