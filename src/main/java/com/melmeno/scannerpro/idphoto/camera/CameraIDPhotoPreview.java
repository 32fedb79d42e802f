/*
 * Portrait camera preview surface for ID photos. When the surface is created it picks preview and
 * picture sizes near the view's shape, asks for JPEG output and continuous focus where offered,
 * and starts the preview. On a surface change the preview is restarted; when the surface is
 * destroyed the camera is stopped and released. The camera passed in must not be used by anyone
 * after that.
 */
package com.melmeno.scannerpro.idphoto.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * 证件照拍照的相机预览（竖屏）：选择与预览区域比例最接近的预览和拍照尺寸，界面销毁时释放相机
 */
public class CameraIDPhotoPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraIDPhotoPreview";

    private Camera mCamera;

    public CameraIDPhotoPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Turns the preview 90 degrees for portrait. Camera sizes stay landscape, so the
            // target ratio below is height over width.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            // 竖屏：相机尺寸的宽对应界面的高
            float ratio = getWidth() > 0 ? (float) getHeight() / getWidth() : 4f / 3f;
            // Before layout the width is 0, so 4:3 is assumed. Example: a 1080x1440 view gives
            // 1440/1080 = 1.33.
            Camera.Size previewSize = chooseSize(parameters.getSupportedPreviewSizes(), ratio);
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // The picture size then aims at the chosen preview ratio rather than the view's,
                // so the photo has the preview's framing.
                ratio = (float) previewSize.width / previewSize.height;
            }
            Camera.Size pictureSize = chooseSize(parameters.getSupportedPictureSizes(), ratio);
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            parameters.setPictureFormat(android.graphics.ImageFormat.JPEG);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure is only logged; nothing reaches the caller, and steps after the failing
            // one are skipped.
            Log.e(TAG, "surfaceCreated: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // No surface yet means there is nothing to attach the preview to.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // Stopping, rebinding and restarting lets the preview follow the new surface size or
            // format.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "surfaceChanged: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // A camera that has been released cannot be reused, so a new surface needs a new
            // Camera.
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            Log.e(TAG, "surfaceDestroyed: " + e.getMessage());
        }
    }

    /**
     * 宽高比（长边/短边）最接近 ratio 的尺寸，比例相同时取大的
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, float ratio) {
        // Scores each size by how far its long/short ratio is from the target. Sizes within 0.01
        // of the best score count as ties, and the larger area wins. Example for 1.33: 640x480 and
        // 1280x960 both score 0, so 1280x960 is kept; 1920x1080 scores 0.44 and loses. A null list
        // gives null, and callers then leave that size unset.
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - ratio);
            if (best == null || diff < bestDiff - 0.01f
                    || (diff < bestDiff + 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }
}
