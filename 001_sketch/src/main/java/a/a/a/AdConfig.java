package a.a.a;

import android.os.Environment;

import java.io.File;

/**
 * The app's storage paths. All lie under the app's external files folder (spelled without a
 * Context); nothing is created here.
 */
public class AdConfig {

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lanvalio.sketch/files";
    }

    /** Shared views and blocks are unpacked in its sub-folders. */
    public static String getDownloadPath() {
        return getRootPath() + File.separator + "download";
    }
}
