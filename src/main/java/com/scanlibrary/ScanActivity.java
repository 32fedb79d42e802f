/*
 * Applies scan filters to page bitmaps: gray, magic color and brightening use Android color
 * matrices, while shadow removal and black-and-white use OpenCV. The OpenCV native library is
 * loaded when the class is first used, before any Mat is made. Every filter builds a new ARGB_8888
 * bitmap of the same size, and each OpenCV filter releases its Mats before returning, since native
 * memory is not freed by the Java garbage collector.
 */
package com.scanlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描图片的滤镜：灰度、魔法色、去阴影、增亮、黑白。
 * 每个滤镜都返回一张新的图片，不修改也不回收传入的图片。
 */
public class ScanActivity {

    static {
        // Must run before any OpenCV call, or the first Mat fails with UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
    }

    private static ScanActivity scanActivity;

    public static synchronized ScanActivity instance() {
        if (scanActivity == null) {
            scanActivity = new ScanActivity();
        }
        return scanActivity;
    }

    public Bitmap getGrayBitmapByMatrix(Bitmap bitmap) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return drawByMatrix(bitmap, matrix);
    }

    //颜色更鲜艳、对比更强、背景更白
    public Bitmap getMagicColorBitmap(Bitmap bitmap) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 1.5 first, then contrast 1.5 around 128 plus 20. The offset is (1 - 1.5) *
        // 128 + 20 = -44, so 100 becomes 106, and 200 becomes 256, which clamps to 255 and whitens
        // the background.
        matrix.setSaturation(1.5F);
        matrix.postConcat(contrastMatrix(1.5F, 20));
        return drawByMatrix(bitmap, matrix);
    }

    public Bitmap getBrighteningBitmapByMatrix(Bitmap bitmap) {
        // Offset (1 - 1.1) * 128 + 40 = 27.2, so 128 becomes about 168 and 220 clamps to 255.
        return drawByMatrix(bitmap, contrastMatrix(1.1F, 40));
    }

    //去阴影：膨胀去掉文字、再模糊得到背景的光照，原图除以背景
    public Bitmap getShadowBitmapByMatrix(Bitmap bitmap) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        List<Mat> planes = new ArrayList<>();
        Core.split(rgba, planes);
        // The kernel grows with the image, at least 7 and always odd: a 1600-pixel short side
        // gives 20, raised to 21.
        int kernelSize = oddSize(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 80, 7);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kernelSize, kernelSize));
        Mat background = new Mat();
        // Only the three color planes are processed; the alpha plane is merged back unchanged.
        for (int i = 0; i < 3; i++) {
            // Dilation spreads the lighter paper over the darker strokes, leaving an estimate of
            // the lighting alone.
            Imgproc.dilate(planes.get(i), background, kernel);
            // The median aperture is 3 times an odd number and so is odd as well, which medianBlur
            // requires; planes from an RGBA bitmap are 8-bit, which large apertures need.
            Imgproc.medianBlur(background, background, 3 * kernelSize);
            // The result is src * 255 / background: a pixel as light as its background becomes
            // 255, and text at half its background's value becomes about 128.
            Core.divide(planes.get(i), background, planes.get(i), 255);
        }
        Core.merge(planes, rgba);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, result);
        for (Mat plane : planes) {
            plane.release();
        }
        background.release();
        kernel.release();
        rgba.release();
        return result;
    }

    //黑白：自适应阈值，光照不均时文字也清楚
    public Bitmap getBWBitmapByMatrix(Bitmap bitmap) {
        Mat rgba = new Mat();
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        // The block size is a fifteenth of the short side, at least 15 and odd: 1080 gives 72,
        // raised to 73.
        int blockSize = oddSize(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 15, 15);
        // A pixel turns white when it is brighter than its block's mean minus 15, otherwise black,
        // so uneven lighting does not blacken whole areas.
        Imgproc.adaptiveThreshold(gray, gray, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, blockSize, 15);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(gray, result);
        gray.release();
        rgba.release();
        return result;
    }

    /**
     * Raises size to at least min, then adds 1 if even: (20, 7) gives 21 and (3, 7) gives 7.
     */
    private static int oddSize(int size, int min) {
        size = Math.max(size, min);
        return size % 2 == 0 ? size + 1 : size;
    }

    //以128为中心放大scale倍，再加上brightness
    private static ColorMatrix contrastMatrix(float scale, float brightness) {
        // Subtracting (scale - 1) * 128 keeps 128 fixed, so only the brightness term moves
        // mid-gray. Alpha is left unchanged by the last row.
        float translate = (1 - scale) * 128 + brightness;
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0});
    }

    private static Bitmap drawByMatrix(Bitmap bitmap, ColorMatrix matrix) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // The filter acts while drawing, so the source bitmap is only read.
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
