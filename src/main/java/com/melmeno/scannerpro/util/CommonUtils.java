/*
 * Debounces taps with one static timestamp that every caller shares, so a tap on any button within
 * the window of the last accepted tap counts as fast.
 */
package com.melmeno.scannerpro.util;

/**
 * 按钮快速点击误触优化工具类
 */

public class CommonUtils {

    private static long lastClickTime;
    private static final long FAST_CLICK_DURATION_TIME = 700;

    /**
     * 是否是700毫秒快速点击
     *
     * @return ture：快速点击，false：点击正常
     */
    public static boolean isFastClick() {
        return isFastClick(FAST_CLICK_DURATION_TIME);
    }

    /**
     * 是否是指定时间的快速点击
     *
     * @param duration 指定的时间
     * @return ture：快速点击，false：点击正常
     */
    public static boolean isFastClick(long duration) {
        long currentTime = System.currentTimeMillis();
        // Only accepted taps move lastClickTime. With 700 ms and taps at 0, 500 and 800 ms, the
        // 500 ms tap is rejected and the 800 ms tap is accepted, since 800 - 0 >= 700.
        if ((currentTime - lastClickTime) < duration) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
