/*
 * Gives the path of the folder under the app's private files dir where the asset data files are
 * kept.
 */
package common;

import android.content.Context;

import java.io.File;

public class FileUtils {
    /**
     * The folder under the app's files dir that holds the data files copied from the assets; it is
     * made if missing.
     */
    public static String getAssetDir(Context context) {
        File dir = new File(context.getFilesDir(), "assets");
        // mkdirs returns false when the folder already exists; the result is ignored, so the path
        // is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
