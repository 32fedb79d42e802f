/*
 * Holds tuning constants for brightening and contrast of document images, and declares void native
 * routines in native-lib that each take the bitmap as a plain Object plus integer or float
 * parameters.
 */
package com.scanlibrary.nativelib;

public class BitmapOperater {

    public static final int DEFAULT_ENHANCE_WHITE_BORDER_VALUE = 15;//提高图像的亮度时，图像边沿异常白色的阈值
    public static final float DEFAULT_ENHANCE_WHITE_VALUE_NORMAL = 65.0f;//正常图像文档文件因光线不足导致背景较暗，需要增加亮度，在此亮度基础上去掉背景
    public static final float DEFAULT_ENHANCE_WHITE_VALUE_NOTEBOOK = 65.0f;//笔记本书有横线，乱七八糟因素，需要增加亮度，但未完全去掉横线，需要后续处理
    public static final float DEFAULT_WHITE_MIN_SIMILIARITY_VALUE = 38f;//需要消除的填充的白色与全局的白色的最小差值
    public static final float DEFAULT_ENHANCE_WHITE_VALUE_BLAC_WHITE_FILTER = 65.0f;//切换到黑白后提亮的值
    public static final float MAX_CONTRACT_VALUE = 150.0f;//最大对比度值
    public static final float MAX_ENHANCE_VALUE = 100f;//提高图像的亮度时的最大值

    static {
        // Runs when the class initializes; the constants above are compile-time constants that get
        // inlined, so reading them alone does not load the library.
        System.loadLibrary("native-lib");
    }

    public static native void bitmapBrightness(Object bitmap, int v);

    public static native void bitmapContrast(Object bitmap, float v);

    public static native void changeBitmapColorExceptWhite(Object bitmap, int alpha, int red, int green, int blue);

    public static native void changeBitmapColorExceptAlpha(Object bitmap, int alpha, int red, int green, int blue);

    public static native void enhanceWhiteBackgroundColor(Object bitmap, float enhancePercent);

    public static native void removeWhiteBackgroundColor(Object bitmap, float percent);

    public static native void operationBeautify(Object bitmap, int border, float background, float contrast);

}
