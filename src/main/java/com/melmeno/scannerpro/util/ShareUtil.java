/*
 * Turns a local file into a content URI that other apps can read through the app's FileProvider.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ShareUtil {

    /**
     * 分享文件用的 content Uri, 经应用的 FileProvider (包名.provider)
     */
    public static Uri getFileUri(Context context, String contentType, File file) {
        // The authority is the package name plus ".provider" and has to match the manifest;
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
