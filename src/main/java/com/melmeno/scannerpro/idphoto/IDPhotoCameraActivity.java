/*
 * Runs the camera screen for taking an ID photo with the legacy android.hardware.Camera API. The
 * camera is opened in onResume and released in onPause, and each time a CameraIDPhotoPreview and
 * an OverCameraView overlay are rebuilt in mPreviewLayout; changeCamera swaps cameras the same
 * way. A touch starts tap-to-focus with a 3-second timeout. The shutter stores the JPEG bytes and
 * switches to a confirm panel, then savePhoto rotates and crops the image, passes the bitmap to
 * IDPhotoManager and opens IDPhotoCutActivity. The flags isTakePhoto and isFoucing decide which
 * actions are allowed at each step.
 */
package com.melmeno.scannerpro.idphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.camera.AnimSpring;
import com.melmeno.scannerpro.idphoto.camera.CameraIDPhotoPreview;
import com.melmeno.scannerpro.idphoto.camera.IDPhotoMaskView;
import com.melmeno.scannerpro.idphoto.camera.OverCameraView;
import com.melmeno.scannerpro.idphoto.util.BitmapUtilsIDPhoto;
import com.melmeno.scannerpro.idphoto.util.IDPhotoManager;

@SuppressWarnings("all")
public class IDPhotoCameraActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String KEY_IMAGE_PATH = "imagePath";

    /**
     * These are internal tags, not camera ids: CAMERA_BACK maps to Camera.open(0) and CAMERA_FRONT
     * to Camera.open(1) below.
     */
    private static final int CAMERA_BACK = 1;
    private static final int CAMERA_FRONT = -1;
    private Camera mCamera;
    private Button mSwitchButton;
    private Button mCancleButton;
    private ImageView mPhotoButton;
    private ImageView mCancleSaveButton;
    private ImageView mSaveButton;
    private FrameLayout mPreviewLayout;
    private ImageView mFlashButton;

    private RelativeLayout mPhotoLayout;
    private RelativeLayout mConfirmLayout;
    private boolean isTakePhoto;
    private boolean isFlashing;

    private OverCameraView mOverCameraView;
    private boolean isFoucing;
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    /**
     * Starts as CAMERA_FRONT, so the first onResume opens camera id 1. The value is kept across
     * pause and resume, so returning to the screen reopens whichever camera was last selected.
     */
    private int currentCameraType = CAMERA_FRONT;

    /**
     * JPEG bytes from the last capture; set in onPictureTaken, cleared by cancleSavePhoto and read
     * by savePhoto.
     */
    private byte[] imageData;
    private IDPhotoMaskView mIDPhotoMaskView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camre_layout);
        initView();
        setOnclickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentCameraType == CAMERA_FRONT) {
            mCamera = Camera.open(1);
        } else {
            mCamera = Camera.open(0);
        }
        // Preview and overlay are created anew on every resume, because onPause removes all views
        // and releases the camera they were bound to.
        CameraIDPhotoPreview mCameraView = new CameraIDPhotoPreview(this, mCamera);
        mOverCameraView = new OverCameraView(this);
        mPreviewLayout.addView(mCameraView);
        mPreviewLayout.addView(mOverCameraView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreviewLayout.removeAllViews();
        // mCamera is released but not set to null, so it must be reopened in onResume before any
        // further use.
        mCamera.release();
    }

    private void changeCamera() {
        // Turns the torch off before the back camera is released; switchFlash toggles isFlashing
        // back to false, so the flag and icon start off for the new camera.
        if (isFlashing) {
            switchFlash();
        }
        mCamera.stopPreview();
        mCamera.release();
        if (currentCameraType == CAMERA_FRONT) {
            mCamera = Camera.open(0);
            currentCameraType = CAMERA_BACK;
        } else {
            mCamera = Camera.open(1);
            currentCameraType = CAMERA_FRONT;
        }
        mPreviewLayout.removeAllViews();
        CameraIDPhotoPreview mCameraView = new CameraIDPhotoPreview(this, mCamera);
        mOverCameraView = new OverCameraView(this);
        mPreviewLayout.addView(mCameraView);
        mPreviewLayout.addView(mOverCameraView);
    }

    private void setOnclickListener() {
        mSwitchButton.setOnClickListener(this);
        mCancleButton.setOnClickListener(this);
        mCancleSaveButton.setOnClickListener(this);
        mFlashButton.setOnClickListener(this);
        mPhotoButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // New taps are ignored while a focus is pending or a photo awaits confirmation, so
            // only one focus request and one timeout runnable exist at a time.
            if (isFoucing || isTakePhoto) {
                return super.onTouchEvent(event);
            }
            float x = event.getX();
            float y = event.getY();
            isFoucing = true;

            if (mCamera != null && !isTakePhoto) {
                mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback, x, y);
            }
            // Timeout: if the autofocus callback has not arrived within 3000 ms, this clears the
            // focus state and overlay so the user can tap again.
            mRunnable = () -> {
                Toast.makeText(IDPhotoCameraActivity.this, "自动聚焦超时,请调整合适的位置拍摄！", Toast.LENGTH_SHORT).show();
                isFoucing = false;
                mOverCameraView.setFoucuing(false);
                mOverCameraView.disDrawTouchFocusRect();
            };
            mHandler.postDelayed(mRunnable, 3000);
        }
        return super.onTouchEvent(event);
    }

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // On completion, whether focus succeeded or not, this resets the same state as the
            // timeout and cancels it, so the timeout toast does not appear after a finished focus.
            isFoucing = false;
            mOverCameraView.setFoucuing(false);
            mOverCameraView.disDrawTouchFocusRect();
            mHandler.removeCallbacks(mRunnable);
        }
    };

    private void takePhoto() {
        // Set before capture so that further shutter presses and touch focus are blocked until
        // cancleSavePhoto resets it.
        isTakePhoto = true;
        // Only the JPEG callback is supplied; the shutter, raw and postview callbacks are null.
        mCamera.takePicture(null, null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mPhotoLayout.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.VISIBLE);
                AnimSpring.getInstance(mConfirmLayout).startRotateAnim(120, 360);
                imageData = data;
                // Stopping the preview freezes the screen on the captured frame while the user
                // confirms; cancleSavePhoto restarts it.
                mCamera.stopPreview();
            }
        });
    }

    private void switchFlash() {
        // On the front camera the call returns without changing isFlashing, the icon or the camera
        // parameters.
        if (currentCameraType == CAMERA_FRONT) {
            return;
        }
        isFlashing = !isFlashing;
        mFlashButton.setImageResource(isFlashing ? R.mipmap.flash_open : R.mipmap.flash_close);
        AnimSpring.getInstance(mFlashButton).startRotateAnim(120, 360);
        try {
            Camera.Parameters mParameters = mCamera.getParameters();
            // FLASH_MODE_TORCH keeps the light on continuously during preview rather than firing
            // only at capture.
            mParameters.setFlashMode(isFlashing ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            Toast.makeText(this, "该设备不支持闪光灯", Toast.LENGTH_SHORT).show();
        }
    }

    private void cancleSavePhoto() {
        mPhotoLayout.setVisibility(View.VISIBLE);
        mConfirmLayout.setVisibility(View.GONE);
        AnimSpring.getInstance(mPhotoLayout).startRotateAnim(120, 360);
        mCamera.startPreview();
        imageData = null;
        isTakePhoto = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_button:
                changeCamera();
                break;
            case R.id.cancle_button:
                finish();
                break;
            case R.id.take_photo_button:
                if (!isTakePhoto) {
                    takePhoto();
                }
                break;
            case R.id.flash_button:
                switchFlash();
                break;
            case R.id.save_button:
                savePhoto();
                break;
            case R.id.cancle_save_button:
                cancleSavePhoto();
                break;
        }
    }

    private void initView() {

        mIDPhotoMaskView = findViewById(R.id.iv_id_photo_mask);
        mSwitchButton = findViewById(R.id.switch_button);
        mCancleButton = findViewById(R.id.cancle_button);
        mPreviewLayout = findViewById(R.id.camera_preview_layout);
        mPhotoLayout = findViewById(R.id.ll_photo_layout);
        mConfirmLayout = findViewById(R.id.ll_confirm_layout);
        mPhotoButton = findViewById(R.id.take_photo_button);
        mCancleSaveButton = findViewById(R.id.cancle_save_button);
        mSaveButton = findViewById(R.id.save_button);
        mFlashButton = findViewById(R.id.flash_button);
    }

    public Bitmap convertBmp(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix matrix = new Matrix();
        // postScale(-1, 1) negates x, and createBitmap applies the matrix to the full bounds with
        // filtering on, so the output has the same width and height, mirrored left to right.
        matrix.postScale(-1, 1); // 镜像水平翻转
        return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
    }

    /**
     * 保存图片并进行相关的图片处理如裁剪
     */
    private void savePhoto() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Log.d("SSQQLL", "savePhoto width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
        //图片方向处理
        Bitmap rotatedBmp;
        // Orientation argument 0 is passed for the back camera and 1 for the front. The helper may
        // return the same bitmap or a new one, which the next check handles.
        if (currentCameraType == CAMERA_BACK) {
            rotatedBmp = BitmapUtilsIDPhoto.setTakePicktrueOrientation(0, bitmap);
        } else {
            rotatedBmp = BitmapUtilsIDPhoto.setTakePicktrueOrientation(1, bitmap);
        }
        // The source is recycled only when a new bitmap was produced, because recycling the one
        // still in use would break the next step; the same check follows the crop.
        if (rotatedBmp != bitmap) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        //图片裁切比例处理
        Bitmap resultBmp = BitmapUtils.scaleByIDPhotoSize(rotatedBmp);
        if (resultBmp != rotatedBmp) {
            BitmapUtils.recycleBitmap(rotatedBmp);
        }
        // The result is handed over through the IDPhotoManager singleton rather than the Intent,
        // and finish() keeps the camera screen from staying behind the cut screen.
        IDPhotoManager.getInstance().setBitmapFromGallery(resultBmp);
        startActivity(new Intent(this, IDPhotoCutActivity.class));
        finish();
    }
}
