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

    /** Shown above the new key store form. */
    public static final String KEY_STORE_DESC = "The key store signs the apps you publish. Keep its password.";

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

    /** The billing key handed to the billing stand-in: none is made (the stand-in answers unpaid). */
    public static String getBillingKey() {
        return "";
    }

    /** Scratch folder of the share uploads; its users empty and delete it. */
    public static String getTempPath() {
        return getRootPath() + File.separator + "tmp";
    }

    /** Holds the project's metadata file "project" (see ProjectDataStore). */
    public static String getProjectDir(String scId) {
        return getRootPath() + File.separator + "projects" + File.separator + scId;
    }

    public static String getDataDir(String scId) {
        return getRootPath() + File.separator + "data" + File.separator + scId;
    }

    /** A project's icon lies at {@code <this>/<scId>/icon.png}. */
    public static String getIconsDir() {
        return getRootPath() + File.separator + "icons";
    }

    /** A project's images, sounds and fonts lie in {@code <this>/<scId>}. */
    public static String getImagesDirectoryPath() {
        return getRootPath() + File.separator + "resources" + File.separator + "images";
    }

    public static String getSoundsDirectoryPath() {
        return getRootPath() + File.separator + "resources" + File.separator + "sounds";
    }

    public static String getFontsDirectoryPath() {
        return getRootPath() + File.separator + "resources" + File.separator + "fonts";
    }

    /** The signing key store that NewKeyStoreActivity makes. */
    public static String getKeyStorePath() {
        return getRootPath() + File.separator + "keystore" + File.separator + "release.jks";
    }

    /** Downloads of my shared languages: strings_<code>_myshared.xml. */
    public static String getLanguageDownloadPath() {
        return getRootPath() + File.separator + "lang";
    }

    /**
     * The app's language file (strings.xml form): written by a language install, shared and
     * re-uploaded from here.
     */
    public static String getLanguageFilePath() {
        return getLanguageDownloadPath() + File.separator + "strings.xml";
    }

    /** Holds the Google Play service-account file service_account.json. */
    public static String getPublishDirectoryPath() {
        return getRootPath() + File.separator + "publish";
    }

    public static String getProjectBuildPath(String scId) {
        return getRootPath() + File.separator + "build" + File.separator + scId;
    }

    /** Release APKs are written here. */
    public static String getOutputDirectoryPath() {
        return getRootPath() + File.separator + "output";
    }
}
