/*
 * Reads this app's own versionCode from the PackageManager; when the package lookup throws
 * NameNotFoundException, 0 is returned instead.
 */
package sketch.shared.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** This app's version code, sent with a publish. */
public class PublishAppVersion {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
