/*
 * Finds app-specific storage folders, preferring external storage and falling back to internal.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class TbFilesUtils {

    public static boolean isExternalStorageWritable() {
        // True only when storage is mounted read-write; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 应用私有的外部存储目录下的子目录, 以 "/" 结尾
     */
    public static String getPrivateAlbumStorageFilesDir(Context context, String type, String subPath) {
        File dir = context.getExternalFilesDir(type);
        // Falls back to internal files when external storage is unavailable. subPath is appended
        // directly, so it should begin with "/": a Pictures dir plus "/docs" becomes
        // ".../Pictures/docs/".
        String path = (dir == null ? context.getFilesDir() : dir).getAbsolutePath() + subPath;
        return path.endsWith("/") ? path : path + "/";
    }
}
