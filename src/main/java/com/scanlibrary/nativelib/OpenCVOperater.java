/*
 * Turns a bitmap into a black-and-white image with OpenCV mean adaptive thresholding.
 * setCurrentGrayMat must be called first: it stores a grayscale Mat in shared static state and
 * releases any previous one. getBlackWhiteByAdaptiveThreshold reads that Mat, so it throws if none
 * is set or after clear has released it.
 */
package com.scanlibrary.nativelib;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class OpenCVOperater {

    static {
        System.loadLibrary("opencv_java3");
    }

    public final static int DEF_BLOCK_SIZE = 121;//越大背景色去除的越接近，容易保留关建字样，主要取决与关建字的尺寸，但也不能太大
    /**
     * Subtracted from the 121×121 neighbourhood mean to form each pixel's threshold: with
     * blackAdjustC 0, a pixel of 200 where the mean is 210 exceeds 190 and turns white.
     */
    public final static int DEF_BLOCK_SIZE_C = 20;

    private static Mat mSrcCurrentGrayMat = null;

    public static void clear() {
        clearCurrentGrayMat();
    }

    private static void clearCurrentGrayMat() {
        try {
            if (null != mSrcCurrentGrayMat) {
                mSrcCurrentGrayMat.release();
                mSrcCurrentGrayMat = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentGrayMat(Bitmap srcBmp) {
        clearCurrentGrayMat();
        mSrcCurrentGrayMat = new Mat();
        Mat mSrcColorMat = new Mat();
        Utils.bitmapToMat(srcBmp, mSrcColorMat);
        Imgproc.cvtColor(mSrcColorMat, mSrcCurrentGrayMat, Imgproc.COLOR_RGB2GRAY);//彩色图像转灰度图像
        mSrcColorMat.release();
    }

    public static Bitmap getBlackWhiteByAdaptiveThreshold(Bitmap srcBitmap, int blackAdjustC) {
        Mat mDstGrayWhiteMat = new Mat();
        // matToBitmap needs a bitmap of the Mat's size, so srcBitmap should match the one given to
        // setCurrentGrayMat.
        Bitmap dstBmp = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Imgproc.adaptiveThreshold(
                mSrcCurrentGrayMat,
                mDstGrayWhiteMat,
                255.0,
                Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY,
                DEF_BLOCK_SIZE,
                DEF_BLOCK_SIZE_C + blackAdjustC);//<0，背景色稍微加重一点，>0，背景色减弱一点
        Utils.matToBitmap(mDstGrayWhiteMat, dstBmp);
        mDstGrayWhiteMat.release();
        return dstBmp;
    }
}
