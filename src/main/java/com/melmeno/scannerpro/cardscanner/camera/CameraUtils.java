/*
 * Asks the package manager whether the device reports a camera flash feature; it does not open the
 * camera.
 */
package com.melmeno.scannerpro.cardscanner.camera;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraUtils {

    /**
     * 设备是否有闪光灯
     */
    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
