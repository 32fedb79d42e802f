/*
 * Stand-in for the modified Doodle library's cn.hzw.doodle.util.BitmapAnnotationUtil (the library can't be had):
 * the hand-off between the app and DoodleActivity. The app sets the picture to draw on and the mode; DoodleActivity
 * leaves the annotation layer (or, in eraser mode, the eraser layer) here, the size of that picture, transparent
 * where nothing was drawn.
 */
package cn.hzw.doodle.util;

import android.graphics.Bitmap;

public class BitmapAnnotationUtil {

    private static final BitmapAnnotationUtil sInstance = new BitmapAnnotationUtil();

    private boolean mEraserMode;
    private Bitmap mBitmapUndraw;
    private Bitmap mBitmapAnnotation;
    private Bitmap mBitmapEraser;

    public static BitmapAnnotationUtil instance() {
        return sInstance;
    }

    public synchronized void setEraserMode(boolean eraserMode) {
        mEraserMode = eraserMode;
    }

    public synchronized boolean isEraserMode() {
        return mEraserMode;
    }

    public synchronized void setBitmapUndraw(Bitmap bitmap) {
        if (mBitmapUndraw != null && mBitmapUndraw != bitmap && !mBitmapUndraw.isRecycled()) {
            mBitmapUndraw.recycle();
        }
        mBitmapUndraw = bitmap;
    }

    public synchronized Bitmap getBitmapUndraw() {
        return mBitmapUndraw;
    }

    public synchronized Bitmap getBitmapAnnotation() {
        return mBitmapAnnotation;
    }

    public synchronized Bitmap getBitmapEraser() {
        return mBitmapEraser;
    }

    /**
     * The layer of the current mode, created transparent at the picture's size when missing.
     */
    public synchronized Bitmap getLayerToDraw() {
        Bitmap layer = mEraserMode ? mBitmapEraser : mBitmapAnnotation;
        if (mBitmapUndraw == null) return layer;
        if (layer == null || layer.isRecycled()
                || layer.getWidth() != mBitmapUndraw.getWidth() || layer.getHeight() != mBitmapUndraw.getHeight()) {
            layer = Bitmap.createBitmap(mBitmapUndraw.getWidth(), mBitmapUndraw.getHeight(), Bitmap.Config.ARGB_8888);
            if (mEraserMode) {
                mBitmapEraser = layer;
            } else {
                mBitmapAnnotation = layer;
            }
        }
        return layer;
    }

    public synchronized void clearAll() {
        recycle(mBitmapUndraw);
        recycle(mBitmapAnnotation);
        recycle(mBitmapEraser);
        mBitmapUndraw = null;
        mBitmapAnnotation = null;
        mBitmapEraser = null;
        mEraserMode = false;
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
