/*
 * Drives one camera from lifecycle calls. onResume starts a background handler thread and opens
 * the camera once the TextureView surface exists; onPause and onDestroy close the camera and then
 * stop the thread. Opening takes the camera id and capture size from Camera2ResolutionUtil, picks
 * a preview size, sets the view's aspect ratio, creates a JPEG ImageReader, and builds a session
 * with both surfaces when the device opens. Tap focus, torch changes and still capture all edit
 * and reissue the shared preview request builder. takePicture stops the preview, and deliver hands
 * the stored callback one bitmap on the UI thread, taken from the decoded JPEG, or from the
 * preview frame on failure, timeout or close.
 */
package com.melmeno.scannerpro.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.melmeno.scannerpro.util.Camera2ResolutionUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Camera2 后置摄像头：TextureView 预览、点击对焦、闪光灯（手电筒）、拍照（JPEG 解码为 Bitmap 并给出需旋转的角度）
 */
public class Camera2Manager {

    private static final String TAG = "Camera2Manager";
    /**
     * Upper limits used by choosePreviewSize to filter preview sizes.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * If neither an image nor a capture failure arrives within this time, the preview frame is
     * delivered instead.
     */
    private static final long TAKE_PICTURE_TIMEOUT_MS = 5000;

    private final Activity mActivity;
    private final AutoFitTextureView mTextureView;
    /**
     * May be null; focusAt then only changes the focus request.
     */
    private final ImageView mFocusView;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    private Size mPreviewSize;
    /**
     * The sensor orientation in degrees. It controls the aspect-ratio swap, the mapping of tap
     * points to sensor coordinates, and the JPEG rotation.
     */
    private int mSensorOrientation;
    /**
     * The sensor's active pixel rectangle, which is the coordinate space of the metering regions.
     */
    private Rect mActiveArraySize;
    private boolean mFlashSupported;
    /**
     * The requested torch state. closeCamera resets it, so each reopen starts with the torch off.
     */
    private boolean mFlashOn;
    /**
     * The pending photo callback, guarded by this object's lock. It is null when no photo is
     * pending.
     */
    private TakePictureCallback mPictureCallback;
    /**
     * Held from openCamera until a device callback arrives, and for the whole of closeCamera, so
     * closing waits for an open in flight and a new open is refused while closing.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1); // 打开中的相机：回调之前不能关闭

    public Camera2Manager(Activity activity, AutoFitTextureView textureView, ImageView focusView) {
        mActivity = activity;
        mTextureView = textureView;
        mFocusView = focusView;
        // Consumes every touch, but only ACTION_UP focuses, so a tap focuses where the finger
        // lifts.
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    focusAt(event.getX(), event.getY());
                }
                return true;
            }
        });
    }

    /**
     * Installed only when the surface is not ready at onResume. Its availability then opens the
     * camera.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    public void onResume() {
        // The thread must exist first, because openCamera returns early while there is no handler.
        startBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    public void onPause() {
        // Closing first and then nulling the handler means openCamera refuses to open until the
        // next onResume.
        closeCamera();
        stopBackgroundThread();
    }

    public void onDestroy() {
        closeCamera();
        stopBackgroundThread();
    }

    private void startBackgroundThread() {
        // Repeated onResume calls reuse the running thread.
        if (mBackgroundThread != null) return;
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null) return;
        // quitSafely drops delayed messages such as a pending capture timeout, and join waits for
        // the thread to end.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stopBackgroundThread", e);
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    private void openCamera() {
        // Returns without opening when a device is already open, the thread is stopped, or the
        // permit is taken by an open or close in progress.
        if (mCameraDevice != null || mBackgroundHandler == null || !mCameraOpenCloseLock.tryAcquire()) return; // 暂停后不再打开
        CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        Camera2ResolutionUtil resolution = Camera2ResolutionUtil.getInstance();
        try {
            resolution.initCameraResolution(mActivity);
            String cameraId = resolution.cameraId;
            Size pictureSize = resolution.getPreviewSize();
            // The permit must be given back on every early exit; otherwise closeCamera would block
            // forever on acquireUninterruptibly.
            if (cameraId == null || pictureSize == null) {
                mCameraOpenCloseLock.release();
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing orientation value is treated as 0.
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            mFlashSupported = flash != null && flash;
            mActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), pictureSize);
            // A sensor mounted at 90 or 270 degrees delivers landscape buffers to a portrait view,
            // so the ratio is swapped; a 1920x1080 preview gives a 1080:1920 view.
            if (mSensorOrientation == 90 || mSensorOrientation == 270) {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            }

            // Stills are captured at the chosen picture size as JPEG, with at most two images held
            // by the reader.
            mImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            // The permit stays held until onOpened, onDisconnected or onError releases it.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "openCamera", e);
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * 与拍照尺寸比例相同、不超过 1080P 的最大预览尺寸
     */
    private static Size choosePreviewSize(Size[] choices, Size pictureSize) {
        // Walks the sizes within 1920x1080, keeping the largest of all as a fallback and the
        // largest with exactly the picture's ratio. For a 4000x3000 picture, 1440x1080 matches
        // because 1440*3000 equals 1080*4000, so it wins over a larger 1920x1080.
        Size best = null;
        Size fallback = null;
        for (Size size : choices) {
            if (size.getWidth() > MAX_PREVIEW_WIDTH || size.getHeight() > MAX_PREVIEW_HEIGHT) continue;
            long area = (long) size.getWidth() * size.getHeight();
            if (fallback == null || area > (long) fallback.getWidth() * fallback.getHeight()) {
                fallback = size;
            }
            // The ratio is compared by cross-multiplying in long, which avoids floating-point
            // error and overflow.
            if ((long) size.getWidth() * pictureSize.getHeight() == (long) size.getHeight() * pictureSize.getWidth()
                    && (best == null || area > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        if (best != null) return best;
        // If every offered size exceeds the limits, the first size in the list is used.
        return fallback != null ? fallback : choices[0];
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            // The session is requested before the permit is released, so a waiting closeCamera
            // runs only after the device is stored.
            createCameraPreviewSession();
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, "camera error " + error);
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Nothing happens without a surface or an open device;
            // startRepeatingPreviewByTakePhoto calls this again when no session exists.
            if (texture == null || mCameraDevice == null) return;
            // Sizes the surface buffers to the chosen preview size, so the stream matches an
            // output size the camera offers.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlash(mPreviewRequestBuilder);
            // Both surfaces are in one session, so still capture needs no reconfiguration.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // A session that finishes configuring after the camera has closed is
                            // ignored.
                            if (mCameraDevice == null) return;
                            mCaptureSession = session;
                            startRepeatingPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "preview session configure failed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "createCameraPreviewSession", e);
        }
    }

    private void startRepeatingPreview() {
        if (mCaptureSession == null || mPreviewRequestBuilder == null) return;
        try {
            // Each call replaces the running repeating request with the builder's current
            // settings.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "startRepeatingPreview", e);
        }
    }

    /**
     * 拍照后重新开始预览
     */
    public void startRepeatingPreviewByTakePhoto() {
        // takePicture stopped the repeating request; this resumes it, or builds the session if it
        // was never created.
        if (mCaptureSession != null) {
            startRepeatingPreview();
        } else {
            createCameraPreviewSession();
        }
    }

    private void applyFlash(CaptureRequest.Builder builder) {
        if (!mFlashSupported) return;
        // FLASH_MODE takes effect only with AE mode ON or OFF, so AE is forced ON to allow the
        // torch.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.FLASH_MODE, mFlashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * 切换手电筒，返回切换后是否打开
     */
    public boolean switchFlashLight() {
        // On a camera without a flash, the state is left unchanged and false is returned.
        if (!mFlashSupported) return false;
        mFlashOn = !mFlashOn;
        if (mPreviewRequestBuilder != null) {
            applyFlash(mPreviewRequestBuilder);
            startRepeatingPreview();
        }
        return mFlashOn;
    }

    /**
     * 关闭手电筒，返回关闭后是否仍打开（false）
     */
    public boolean closeFlash() {
        // When the torch is already off, no new request is sent.
        if (mFlashOn) {
            mFlashOn = false;
            if (mPreviewRequestBuilder != null) {
                applyFlash(mPreviewRequestBuilder);
                startRepeatingPreview();
            }
        }
        return mFlashOn;
    }

    private void focusAt(float x, float y) {
        if (mFocusView != null) {
            // Centres the focus ring on the tap point.
            mFocusView.setX(x - mFocusView.getWidth() / 2f);
            mFocusView.setY(y - mFocusView.getHeight() / 2f);
            mFocusView.setVisibility(View.VISIBLE);
            // Cancels the pending hide so that repeated taps restart the one-second timer.
            mFocusView.removeCallbacks(mHideFocusView);
            mFocusView.postDelayed(mHideFocusView, 1000);
        }
        // Without a session or a measured view, only the ring is shown.
        if (mCaptureSession == null || mPreviewRequestBuilder == null || mActiveArraySize == null
                || mTextureView.getWidth() == 0 || mTextureView.getHeight() == 0) {
            return;
        }
        // 屏幕坐标（竖屏）按传感器方向转换为传感器坐标
        float nx = x / mTextureView.getWidth();
        float ny = y / mTextureView.getHeight();
        float sx, sy;
        // Rotates normalised view coordinates into sensor coordinates. With a sensor at 90
        // degrees, a tap at (0.25, 0.1) maps to sx=0.1 and sy=0.75.
        switch (mSensorOrientation) {
            case 90:
                sx = ny;
                sy = 1 - nx;
                break;
            case 180:
                sx = 1 - nx;
                sy = 1 - ny;
                break;
            case 270:
                sx = 1 - ny;
                sy = nx;
                break;
            default:
                sx = nx;
                sy = ny;
                break;
        }
        // Half the side of the metering square is 1/20 of the shorter array side. For a 4000x3000
        // array, half is 150, giving a 300x300 square clamped to the array.
        int half = Math.min(mActiveArraySize.width(), mActiveArraySize.height()) / 20;
        int cx = mActiveArraySize.left + (int) (sx * mActiveArraySize.width());
        int cy = mActiveArraySize.top + (int) (sy * mActiveArraySize.height());
        Rect rect = new Rect(Math.max(mActiveArraySize.left, cx - half), Math.max(mActiveArraySize.top, cy - half),
                Math.min(mActiveArraySize.right, cx + half), Math.min(mActiveArraySize.bottom, cy + half));
        MeteringRectangle[] regions = {new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX)};
        try {
            // AUTO mode with a single START trigger starts one focus scan. The builder keeps AUTO
            // mode and the regions, so later previews and stills keep this focus.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            // The trigger is set back to IDLE before repeating; otherwise every preview frame
            // would restart the scan.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            startRepeatingPreview();
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "focusAt", e);
        }
    }

    private final Runnable mHideFocusView = new Runnable() {
        @Override
        public void run() {
            mFocusView.setVisibility(View.GONE);
        }
    };

    /**
     * 拍照：预览停止，回调一定会触发（拍照失败时给出预览画面）
     */
    public void takePicture(TakePictureCallback callback) {
        // The callback is stored under the lock because deliver reads and clears it on the UI
        // thread.
        synchronized (this) {
            mPictureCallback = callback;
        }
        // When capture is impossible, the preview frame answers at once.
        if (mCameraDevice == null || mCaptureSession == null || mBackgroundHandler == null) {
            deliverPreviewFrame();
            return;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            // Copies the preview's focus mode and tapped regions, so the still keeps the focus the
            // user chose.
            builder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            MeteringRectangle[] regions = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
            if (regions != null) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            }
            applyFlash(builder);
            // Preview stays stopped after the capture until startRepeatingPreviewByTakePhoto is
            // called.
            mCaptureSession.stopRepeating();
            mCaptureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    deliverPreviewFrame();
                }
            }, mBackgroundHandler);
            // The timeout is posted only after the capture is queued; deliver removes it.
            mBackgroundHandler.postDelayed(mTakePictureTimeout, TAKE_PICTURE_TIMEOUT_MS);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "takePicture", e);
            deliverPreviewFrame();
        }
    }

    private final Runnable mTakePictureTimeout = new Runnable() {
        @Override
        public void run() {
            deliverPreviewFrame();
        }
    };

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // A null image returns without delivering; the timeout then supplies the preview
            // frame.
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // The JPEG bytes are copied out before image.close(), which frees one of the reader's
            // two image slots.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            // If the JPEG cannot be decoded, the preview frame is delivered instead.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                deliverPreviewFrame();
            } else {
                mActivity.runOnUiThread(new Runnable() { // 与失败时的预览画面一样，在主线程回调
                    @Override
                    public void run() {
                        deliver(bitmap, getJpegDegree());
                    }
                });
            }
        }
    };

    /**
     * 后置摄像头照片需要旋转的角度（传感器方向减去屏幕方向）
     */
    private int getJpegDegree() {
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        // Display rotation constants 0 to 3 become 0 to 270 degrees. With the sensor at 90
        // degrees, ROTATION_0 gives 90, ROTATION_90 gives 0, and ROTATION_270 gives
        // (90-270+360)%360=180.
        int displayDegree = rotation * 90;
        return (mSensorOrientation - displayDegree + 360) % 360;
    }

    private void deliverPreviewFrame() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // The bitmap stays null when the surface is gone or getBitmap throws; the
                    // callback still runs, with a degree of 0.
                    if (mTextureView.isAvailable()) bitmap = mTextureView.getBitmap();
                } catch (RuntimeException e) {
                    Log.e(TAG, "preview frame", e);
                }
                deliver(bitmap, 0);
            }
        });
    }

    private void deliver(Bitmap bitmap, int degree) {
        TakePictureCallback callback;
        // Taking and clearing the callback under the lock means only the first of image, failure,
        // timeout or close reaches it.
        synchronized (this) {
            callback = mPictureCallback;
            mPictureCallback = null;
        }
        // The handler is null once the background thread has stopped.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeCallbacks(mTakePictureTimeout);
        }
        if (callback != null) {
            callback.onTakePicture(bitmap, degree);
        }
    }

    private void closeCamera() {
        // May block until an open in progress reaches its device callback.
        mCameraOpenCloseLock.acquireUninterruptibly(); // 等打开中的相机回调后再关
        if (mPictureCallback != null) {
            // The preview frame is posted to the UI thread, so it is grabbed only after this
            // method returns.
            deliverPreviewFrame();
        }
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        mFlashOn = false;
        mCameraOpenCloseLock.release();
    }

    /**
     * The bitmap may be null, and jpegDegree is 0 for preview frames.
     */
    public interface TakePictureCallback {
        void onTakePicture(Bitmap bitmap, int jpegDegree);
    }
}
