// Stand-in for Tencent's MMKV, whose native library is built for Android devices only: only the
// members the app calls.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    /** Makes the root folder under the app's files dir and returns its path. */
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        // Returns an object that stores nothing, unlike MMKV's file-backed instance.
        return new MMKV();
    }
}
