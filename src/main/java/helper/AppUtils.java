/*
 * Reads the app's own version name from the package manager.
 */
package helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    /**
     * The manifest's versionName, or an empty string when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
