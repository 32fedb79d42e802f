/*
 * Checks and requests the storage and camera runtime permissions; the request codes let an
 * activity match each result in onRequestPermissionsResult.
 */
package com.melmeno.scannerpro.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static final int REQUEST_CODE_MEDIA = 101;
    public static final int REQUEST_CODE_CAMERA = 100;

    /**
     * 文档都在应用自己的目录; Android 13 起不再有这两个存储权限, 视为已授权
     */
    public static boolean checkMediaPermission(Context context) {
        // SDK 33 is Android 13.
        if (Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        // Both read and write must be granted for storage to count as allowed.
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static void applyMediaPermission(Activity activity) {
        // Asks for both storage permissions in one dialog; the result comes back to the activity
        // with REQUEST_CODE_MEDIA.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_MEDIA);
    }

    public static void applyCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
