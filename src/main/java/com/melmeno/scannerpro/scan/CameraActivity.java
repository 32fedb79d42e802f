/*
 * Camera screen for documents, ID cards, test papers and signatures. A Camera2 preview takes a
 * photo, or one comes back from the picker. The photo is rotated, cut to the card frame when that
 * frame is on screen, and shown in a crop view with adjustable corners. A confirmed crop is saved
 * as JPEG and left in CropCacheUtil with the crop type before CameraResultActivity opens;
 * two-sided cards go through this twice, front then back. Signature photos skip cropping and go to
 * CropSignatureActivity instead.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.JPGUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.camera2.AutoFitTextureView;
import com.melmeno.scannerpro.camera2.Camera2Manager;
import com.melmeno.scannerpro.cardscanner.camera.CameraUtils;
import com.melmeno.scannerpro.cardscanner.cropper.CropBorderView;
import com.melmeno.scannerpro.signature.CropSignatureActivity;
import com.melmeno.scannerpro.util.CommonUtils;
import com.melmeno.scannerpro.util.CropCacheUtil;

import me.pqpo.smartcropperlib.view.CropImageView;

/**
 * 拍照扫描，selectContent: 15 文档，10 证件（正反面或单面），20 试卷识别/去除手写，14 拍照签名。
 * 拍照或从相册选图后裁剪，结果放入 CropCacheUtil 交给 CameraResultActivity；签名照片交给 CropSignatureActivity
 */
public class CameraActivity extends Activity implements View.OnClickListener {

    /**
     * Mode from the launching intent, 15 when absent. It picks the title, the crop type and where
     * the result goes.
     */
    private int selectContent;
    private float mCropType;             // 剪裁的类型，CameraResultActivity 据此处理
    private boolean isFrontCardTaken;    // 正反面证件：正面已拍

    private Camera2Manager camera2Manager;
    private AutoFitTextureView autoFitTextureView;
    private CropBorderView cropBorderView;  // 证件框
    private ImageView mIvCameraFlash;
    private CropImageView cropImageView;
    private View llCropLayout;
    private TextView tvTips;
    protected ScannerLoadingView mLoadingView;

    protected Bitmap mOriginalBitmap;     // 拍照或选中的原图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        selectContent = getIntent().getIntExtra("selectContent", 15);

        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera2Manager.onDestroy();
        BitmapUtils.recycleBitmap(mOriginalBitmap);
        BitmapUtils.recycleBitmap(cropImageView);
    }

    @Override
    protected void onPause() {
        // The icon is set from what closeFlash returns, so it matches the flash state after
        // pausing.
        boolean isFlashOpened = camera2Manager.closeFlash();
        mIvCameraFlash.setImageResource(isFlashOpened ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
        camera2Manager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera2Manager.onResume();
    }

    private void initView() {
        autoFitTextureView = findViewById(R.id.autoTextureView);
        cropBorderView = findViewById(R.id.crop_border_view);
        mIvCameraFlash = findViewById(R.id.iv_camera_flash);
        cropImageView = findViewById(R.id.iv_crop);
        llCropLayout = findViewById(R.id.ll_crop_layout);
        tvTips = findViewById(R.id.tv_camera_tips);
        mLoadingView = findViewById(R.id.loadingView);
        camera2Manager = new Camera2Manager(this, autoFitTextureView, (ImageView) findViewById(R.id.iv_focus_view));

        TextView tvTitle = findViewById(R.id.tv_camera_title);
        // Mode 10 shows the type row and starts with the ID card type. Mode 20 and any unlisted
        // mode get the fixed crop types 1.012 and 1.01. Mode 14 leaves mCropType at 0, since
        // signature photos never reach cropping here.
        if (selectContent == 10) {
            tvTitle.setText(R.string.label_scan_id_card);
            findViewById(R.id.ll_certificate_type).setVisibility(View.VISIBLE);
            setCertificateType(0.63529414F);
        } else if (selectContent == 20) {
            // 试卷识别与去除手写都走试卷擦除手写服务
            tvTitle.setText(getIntent().getBooleanExtra("isOpenEraserHandWrite", false) ?
                    R.string.label_erase_handwrite : R.string.label_test_paper);
            mCropType = 1.012F;
        } else if (selectContent == 14) {
            tvTitle.setText(R.string.label_signature_camera);
        } else {
            tvTitle.setText(R.string.label_scan_file);
            mCropType = 1.01F;
        }
    }

    private void initListener() {
        findViewById(R.id.iv_camera_take).setOnClickListener(this);
        findViewById(R.id.iv_camera_close).setOnClickListener(this);
        findViewById(R.id.iv_choose_photo).setOnClickListener(this);
        findViewById(R.id.iv_camera_flash).setOnClickListener(this);
        findViewById(R.id.scanButtonOk).setOnClickListener(this);
        findViewById(R.id.scanButtonRetry).setOnClickListener(this);
        findViewById(R.id.tv_type_id_card).setOnClickListener(this);
        findViewById(R.id.tv_type_card).setOnClickListener(this);
        findViewById(R.id.tv_type_passport).setOnClickListener(this);
        findViewById(R.id.tv_type_certificate).setOnClickListener(this);
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载中拦截点击，不做处理
            }
        });
    }

    /**
     * 证件类型即证件的高宽比：身份证正反面 54/85，单面卡片，护照 88/125，证书 105/149
     */
    private void setCertificateType(float cropType) {
        mCropType = cropType;
        // Changing type restarts a two-sided capture: the next confirmed crop counts as a front
        // again.
        isFrontCardTaken = false;
        cropBorderView.setCropRate(cropType);
        // The frame is 85% of the screen width and cropType times as tall. Example: on a 1080 px
        // wide screen the ID card frame is 918 x 583.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
        cropBorderView.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width * cropType), Gravity.CENTER));
        cropBorderView.setVisibility(View.VISIBLE);
        tvTips.setVisibility(View.VISIBLE);
        tvTips.setText(isDoubleSidedCard() ? R.string.tips_take_card_front : R.string.tips_take_certificate);
    }

    private boolean isDoubleSidedCard() {
        // A type is two-sided only when mCropType equals one of these literals exactly. The card,
        // passport and certificate types are single-sided.
        return mCropType == 0.63529414F || mCropType == 0.6345476F;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera_close:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            case R.id.iv_camera_flash:
                if (CameraUtils.hasFlash(this)) {
                    boolean isFlashOpened = camera2Manager.switchFlashLight();
                    mIvCameraFlash.setImageResource(isFlashOpened ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
                } else {
                    Toast.makeText(this, R.string.string_no_flash, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_camera_take:
                if (!CommonUtils.isFastClick()) {
                    takePhoto();
                }
                break;
            case R.id.iv_choose_photo:
                if (!CommonUtils.isFastClick()) {
                    // Code 8 makes openMedia set only the certificate media flag.
                    openMedia(8);
                }
                break;
            case R.id.scanButtonOk:
                cropPage();
                break;
            case R.id.scanButtonRetry:
                // Retake: hides the crop panel and restarts the preview. mOriginalBitmap stays
                // until the next photo replaces it.
                llCropLayout.setVisibility(View.GONE);
                camera2Manager.startRepeatingPreviewByTakePhoto();
                break;
            case R.id.tv_type_id_card:
                // Each button passes its height/width ratio, e.g. passport 88/125 = 0.704 and
                // certificate 105/149 = 0.70469797.
                setCertificateType(0.63529414F);
                break;
            case R.id.tv_type_card:
                setCertificateType(0.6360424F);
                break;
            case R.id.tv_type_passport:
                setCertificateType(0.704F);
                break;
            case R.id.tv_type_certificate:
                setCertificateType(0.70469797F);
                break;
        }
    }

    private void takePhoto() {
        mLoadingView.show(getResources().getString(R.string.loading_handle_width));
        camera2Manager.takePicture(new Camera2Manager.TakePictureCallback() {
            @Override
            public void onTakePicture(final Bitmap bitmap, final int jpegDegree) {
                // Rotation and cutting run on a worker thread; the result goes back to the views
                // only through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap picture = rotatePicture(bitmap, jpegDegree);
                        if (cropBorderView.getVisibility() == View.VISIBLE) {
                            picture = cutCertificateFrame(picture);
                        }
                        final Bitmap pictureTaken = picture;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingView.hide();
                                onPictureReady(pictureTaken);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Uses the JPEG rotation when there is one. If it is 0 but a portrait preview produced a
     * landscape bitmap, it still turns 90 degrees. Example: a 4032x3024 shot with degree 0 under a
     * 1080x1440 preview becomes 3024x4032.
     */
    private Bitmap rotatePicture(Bitmap bitmap, int rotateDegree) {
        int degree = rotateDegree;
        if (degree == 0
                && autoFitTextureView.getWidth() < autoFitTextureView.getHeight()
                && bitmap.getWidth() > bitmap.getHeight()) {
            degree = 90;
        }
        return degree != 0 ? BitmapUtils.rotateBitmap(bitmap, degree) : bitmap;
    }

    /**
     * 按证件框在预览中的位置，从照片中截下证件部分
     */
    private Bitmap cutCertificateFrame(Bitmap picture) {
        // Without a laid-out preview and frame the scale cannot be worked out, so the whole photo
        // is kept.
        if (autoFitTextureView.getWidth() == 0 || autoFitTextureView.getHeight() == 0 || cropBorderView.getWidth() == 0) {
            return picture;
        }
        // Maps the frame's view position into photo pixels using the preview-to-photo scale.
        // Example: a 3024x4032 photo over a 1080x1440 preview gives a scale of 2.8. A 918x583
        // frame at offset (81, 428) then becomes left 226, top 1198, size 2570x1632.
        float scaleX = (float) picture.getWidth() / autoFitTextureView.getWidth();
        float scaleY = (float) picture.getHeight() / autoFitTextureView.getHeight();
        int left = Math.max(0, (int) ((cropBorderView.getLeft() - autoFitTextureView.getLeft()) * scaleX));
        int top = Math.max(0, (int) ((cropBorderView.getTop() - autoFitTextureView.getTop()) * scaleY));
        // Offsets are floored at 0 and sizes trimmed to the photo edge, so createBitmap never
        // reads outside the photo.
        int width = Math.min((int) (cropBorderView.getWidth() * scaleX), picture.getWidth() - left);
        int height = Math.min((int) (cropBorderView.getHeight() * scaleY), picture.getHeight() - top);
        if (width <= 0 || height <= 0) {
            return picture;
        }
        Bitmap card = Bitmap.createBitmap(picture, left, top, width, height);
        // createBitmap may return the source itself, so the source is recycled only when a
        // different bitmap came back.
        if (card != picture) {
            BitmapUtils.recycleBitmap(picture);
        }
        return card;
    }

    private void onPictureReady(Bitmap picture) {
        // The new photo is stored and handed on first; the previous one is recycled last, once
        // nothing here refers to it.
        Bitmap oldBitmap = mOriginalBitmap;
        mOriginalBitmap = picture;
        if (selectContent == 14) {
            // 拍照签名：交给签名裁剪页面
            mOriginalBitmap = null;
            CropCacheUtil.setSignatureOriginCropBitmap(picture);
            startActivity(new Intent(this, CropSignatureActivity.class));
            finish();
        } else {
            llCropLayout.setVisibility(View.VISIBLE);
            cropImageView.setImageToCrop(picture);
        }
        BitmapUtils.recycleBitmap(oldBitmap);
    }

    private void cropPage() {
        mLoadingView.show(getResources().getString(R.string.loading_handle_width));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The crop runs on the worker thread, and onPageCropped is called on that same
                // thread.
                onPageCropped(cropImageView.crop());
            }
        }).start();
    }

    /**
     * 裁剪好的页面（工作线程）：保存裁剪后的页面 jpeg，放入 CropCacheUtil，进入结果页面
     */
    protected void onPageCropped(final Bitmap cropped) {
        // The JPEG is written before switching to the UI thread. A null crop or a null path ends
        // in a toast and nothing is cached.
        final String jpegPath = JPGUtil.saveToLocalCacheAsJpeg(cropped);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.hide();
                if (cropped == null || jpegPath == null) {
                    Toast.makeText(CameraActivity.this, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // First crop of a two-sided card: stored as the front, the hint switches to the
                // back, and the preview restarts for a second shot instead of leaving.
                if (isDoubleSidedCard() && !isFrontCardTaken) {
                    CropCacheUtil.setFrontCardBitmap(cropped);
                    CropCacheUtil.setFrontCardJpegFile(jpegPath);
                    isFrontCardTaken = true;
                    tvTips.setText(R.string.tips_take_card_back);
                    llCropLayout.setVisibility(View.GONE);
                    camera2Manager.startRepeatingPreviewByTakePhoto();
                    return;
                }
                // The second crop of a two-sided card goes into the back slots; every other crop
                // goes into the single slots.
                if (isDoubleSidedCard()) {
                    CropCacheUtil.setBackCardBitmap(cropped);
                    CropCacheUtil.setBackCardJpegFile(jpegPath);
                } else {
                    CropCacheUtil.setSingleCardBitmap(cropped);
                    CropCacheUtil.setSingleCardJpegFile(jpegPath);
                }
                // The type is cached after the images, then this screen finishes so going back
                // does not return to the camera.
                CropCacheUtil.setCurrentCropType(mCropType);
                startActivity(new Intent(CameraActivity.this, CameraResultActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /* 选择图片后返回 */
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // The chosen image is read from BitmapUtils, not from data, and that slot is emptied
            // right away so the bitmap is not picked up twice.
            Bitmap selectedBitmap = BitmapUtils.getBitmapSelectedFromCertificate();
            BitmapUtils.setBitmapSelectedFromCertificate(null);
            if (selectedBitmap == null) {
                return;
            }
            onPictureReady(selectedBitmap);
        }
    }

    /**
     * 打开 sd 卡选图片
     */
    private void openMedia(int intentCode) {
        // Sets four ScanConstants mode flags from the code, at most one of them true: 3 camera
        // OCR, 6 media OCR, 7 signature, 8 certificate. It then opens the picker with the code as
        // selectContent under request 1001, which onActivityResult matches.
        ScanConstants.setCameraScanModeOCR(intentCode == 3);
        ScanConstants.setIsMediaScanModeOCR(intentCode == 6);
        ScanConstants.setIsMediaScanModeSignature(intentCode == 7);
        ScanConstants.setIsMediaScanModeCertificate(intentCode == 8);
        Intent intent = new Intent(this, ChooseImageOrCameraActivity.class);
        intent.putExtra("selectContent", intentCode);
        startActivityForResult(intent, 1001);
    }
}
