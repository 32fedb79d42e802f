/*
 * Sets the status bar colour of an activity's window and, from Android M on, can switch its icons
 * to dark.
 */
package com.scanlibrary.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {

    /**
     * @param isLightStatusBar 浅色状态栏时用深色的图标和文字
     */
    public static void setStatusBarColor(Activity activity, int colorResId, boolean isLightStatusBar) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorResId));
        if (isLightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This replaces all current UI-visibility flags with this one flag. A later call with
            // false does not clear it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
