/*
 * Returns the device brand and model reported by the system build properties.
 */
package com.melmeno.scannerpro.util;

import android.os.Build;

public class RomUtils {

    public static String getDeviceBrandName() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
