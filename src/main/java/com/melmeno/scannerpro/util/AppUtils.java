/*
 * Provides small app-wide helpers: the app's display label, a fixed release-channel name, and a
 * way to end the whole app.
 */
package com.melmeno.scannerpro.util;

import android.app.Activity;
import android.content.Context;

public class AppUtils {

    /**
     * 发布渠道(应用市场), 随安装包固定
     */
    private static final String APP_STORE_NAME = "huawei";

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns the channel name fixed in the build; nothing is read at run time.
     */
    public static String getAppStoreName() {
        return APP_STORE_NAME;
    }

    /**
     * Finishes every activity of this task first, then kills the process so nothing restarts in
     * the background.
     */
    public static void killAppProcess(Activity activity) {
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
