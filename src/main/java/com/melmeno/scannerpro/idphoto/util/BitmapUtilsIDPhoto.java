/*
 * Helpers for ID camera photos. One turns a shot upright for its camera's mounting and mirrors
 * front-camera shots; the other recycles any number of bitmaps, skipping nulls and ones already
 * recycled.
 */
package com.melmeno.scannerpro.idphoto.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

/**
 * 证件照拍照图片的处理
 */
public class BitmapUtilsIDPhoto {

    /**
     * 按相机安装方向把拍到的横向图片转正，前置摄像头再左右镜像，与预览一致。
     * 不需要处理时返回原图
     */
    public static Bitmap setTakePicktrueOrientation(int cameraId, Bitmap bitmap) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Matrix matrix = new Matrix();
        boolean changed = false;
        // Only landscape shots are rotated, so a portrait bitmap is not turned twice. Example: a
        // 4000x3000 shot from a camera mounted at 90 comes out 3000x4000.
        if (info.orientation != 0 && bitmap.getWidth() > bitmap.getHeight()) {
            matrix.postRotate(info.orientation);
            changed = true;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
            changed = true;
        }
        if (!changed) {
            // The same object comes back here, so callers must not recycle the input and then use
            // the result.
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void recycleBitmap(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
