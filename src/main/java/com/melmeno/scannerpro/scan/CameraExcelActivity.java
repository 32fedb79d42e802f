/*
 * Captures a photo of a table, or takes one picked from storage, and turns it into an Excel file
 * through an online OCR request. The picture lives in mOriginalBitmap, which is shared between the
 * UI thread and worker threads. First cropImage stores the picture, rotating camera shots if
 * needed. Then startScanExcel either shows it in the crop view or goes straight to recognition.
 * After that, startScanAsExcelThread scales the bitmap, saves a thumbnail JPG and an original JPG
 * under one timestamp name, and sends a base64 copy to ExcelHttpUtil.requestExcelOcr. A successful
 * JSON reply is written as an xlsx file, stored with the thumbnail through OCRUtils, and returned
 * to the caller as RESULT_OK with the extra "scannedResultOCRExcel".
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.gson.Gson;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.OCRUtils;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.camera2.AutoFitTextureView;
import com.melmeno.scannerpro.camera2.Camera2Manager;
import com.melmeno.scannerpro.cardscanner.camera.CameraUtils;
import com.melmeno.scannerpro.data.AliExcelResult;
import com.melmeno.scannerpro.util.CommonUtils;
import com.melmeno.scannerpro.util.ExcelHttpUtil;

import java.io.File;
import java.io.IOException;

import me.pqpo.smartcropperlib.view.CropImageView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CameraExcelActivity extends Activity implements View.OnClickListener {

    private static final boolean IS_OCR_EXCEL_NO_CROP = false;

    /**
     * When true, the crop step is skipped: the photo is shown in llExcelPreview and sent to
     * recognition at once.
     */
    private boolean isScanWithNoCrop = false;

    private ImageView mIvCameraFlash;//闪光灯
    private Camera2Manager camera2Manager;

    /**
     * Passed unchanged to ExcelHttpUtil.requestExcelOcr with each request.
     */
    private boolean mIsLineLess = false;

    private AutoFitTextureView autoFitTextureView;
    private Switch mSwitchDivider;
    private View mGridView;
    private ImageView mIvFocusView;//聚焦框
    private ImageView mIvPreview;
    private CropImageView cropImageView;
    private View llExcelCrop;
    private View llExcelPreview;//无抠边模式下，拍照的预览界面

    private ScannerLoadingView mLoadingView;

    /**
     * Working bitmap for the current shot. cropImage replaces it and recycles the old one.
     * startScanAsExcelThread reassigns it and recycles it after the files and the base64 string
     * have been made.
     */
    private Bitmap mOriginalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_excel);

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
        // The flash is turned off before the camera is paused, while the manager still controls
        // the device.
        closeCameraFlash();
        camera2Manager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera2Manager.onResume();
    }

    private void initView() {
        mIvFocusView = findViewById(R.id.iv_focus_view);
        mIvPreview = findViewById(R.id.iv_preview);
        cropImageView = findViewById(R.id.iv_crop);
        llExcelCrop = findViewById(R.id.ll_excel_crop);
        llExcelPreview = findViewById(R.id.ll_excel_preview);
        mSwitchDivider = findViewById(R.id.switch_divider);
        mGridView = findViewById(R.id.ll_camera_divider_layout);
        autoFitTextureView = findViewById(R.id.autoTextureView);
        mLoadingView = findViewById(R.id.loadingView);
        mIvCameraFlash = findViewById(R.id.iv_camera_flash);
        camera2Manager = new Camera2Manager(this, autoFitTextureView, mIvFocusView);

        // 网格线展示逻辑（默认关闭）
        mSwitchDivider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGridView.setVisibility(View.VISIBLE);
                } else {
                    mGridView.setVisibility(View.GONE);
                }
                SharedPreferencesUtil.putBoolean(CameraExcelActivity.this, "IS_OPENED_SCAN_DIVIDER_GRID", isChecked);
            }
        });
        mSwitchDivider.setChecked(SharedPreferencesUtil.getBoolean(this, "IS_OPENED_SCAN_DIVIDER_GRID", false));

        // The guide overlay stays visible until tv_confirm stores the flag.
        if (!SharedPreferencesUtil.getBoolean(this, "IS_SHOWED_CAMERA_USE_GUIDE", false)) {
            findViewById(R.id.ll_guide_view).setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        findViewById(R.id.iv_camera_take).setOnClickListener(this);
        findViewById(R.id.iv_camera_close).setOnClickListener(this);
        findViewById(R.id.iv_choose_photo).setOnClickListener(this);
        findViewById(R.id.iv_camera_flash).setOnClickListener(this);
        findViewById(R.id.scanButtonExcel).setOnClickListener(this);
        findViewById(R.id.scanButtonRetry).setOnClickListener(this);
        findViewById(R.id.ll_excel_crop).setOnClickListener(this);
        findViewById(R.id.ll_guide_view).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        // An empty listener makes the loading overlay consume taps, so the buttons behind it
        // cannot start a second capture or scan.
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载中拦截点击，不做处理
            }
        });
    }

    private void takePhoto() {
        mLoadingView.show(getResources().getString(R.string.loading_handle_width));
        camera2Manager.takePicture(new Camera2Manager.TakePictureCallback() {
            @Override
            public void onTakePicture(final Bitmap bitmap, final int jpegDegree) {
                // Rotating a full-size photo is done on a new thread. Only the view changes go
                // back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cropImage(bitmap, jpegDegree, true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingView.hide();
                                startScanExcel();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void startScanExcel() {
        // Returns quietly when cropImage has produced nothing, or when the bitmap was already
        // recycled by a finished scan.
        if (mOriginalBitmap == null) {
            return;
        }
        if (mOriginalBitmap.isRecycled()) {
            return;
        }
        if (isScanWithNoCrop) {
            // ocr 无抠边逻辑
            llExcelPreview.setVisibility(View.VISIBLE);
            mIvPreview.setImageBitmap(mOriginalBitmap);
            startScanAsExcelThread();
        } else {
            llExcelCrop.setVisibility(View.VISIBLE);
            // The bitmap the crop view held from an earlier shot is released before the new one is
            // set.
            BitmapUtils.recycleBitmap(cropImageView);
            cropImageView.setImageToCrop(mOriginalBitmap);
        }
    }

    /**
     * 关闭闪光灯
     */
    private void closeCameraFlash() {
        // The icon follows the value returned by the manager rather than being forced to the off
        // image.
        boolean isFlashOpened = camera2Manager.closeFlash();
        mIvCameraFlash.setImageResource(isFlashOpened ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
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
                // CommonUtils.isFastClick filters double taps so that only one capture or picker
                // is started.
                if (!CommonUtils.isFastClick()) {
                    takePhoto();
                }
                break;
            case R.id.iv_choose_photo:
                if (!CommonUtils.isFastClick()) {
                    // Mode 8 turns on the certificate media-scan flag in openMedia and clears the
                    // other three.
                    openMedia(8);
                }
                break;
            case R.id.scanButtonExcel:
                startScanAsExcelThread();
                break;
            case R.id.scanButtonRetry:
                llExcelCrop.setVisibility(View.GONE);
                // Retrying hides the crop panel and restarts the camera preview. The old bitmap is
                // recycled by the next cropImage.
                camera2Manager.startRepeatingPreviewByTakePhoto();
                break;
            case R.id.tv_confirm:
                findViewById(R.id.ll_guide_view).setVisibility(View.GONE);
                SharedPreferencesUtil.putBoolean(this, "IS_SHOWED_CAMERA_USE_GUIDE", true);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /* 选择图片后返回 */
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // The picker hands the image back through a static holder in BitmapUtils rather than
            // through the intent. The holder is cleared once the image is taken.
            Bitmap selectedBitmap = BitmapUtils.getBitmapSelectedFromCertificate();
            if (selectedBitmap == null) {//拿不到图片直接返回什么都不干
                return;
            }

            // Picked images are used as they are, because needRotate is false.
            cropImage(selectedBitmap, 0, false);
            startScanExcel();
            BitmapUtils.setBitmapSelectedFromCertificate(null);
        }
    }

    /**
     * 打开 sd 卡选图片
     *
     * @param intentCode 选中的图标类型
     */
    private void openMedia(int intentCode) {
        // OCR 模式、签名模式、证件识别模式
        ScanConstants.setCameraScanModeOCR(intentCode == 3);
        // Each flag is set from intentCode, so stale modes from an earlier call are cleared. For
        // intentCode 8, only the certificate flag is true.
        ScanConstants.setIsMediaScanModeOCR(intentCode == 6);
        ScanConstants.setIsMediaScanModeSignature(intentCode == 7);
        ScanConstants.setIsMediaScanModeCertificate(intentCode == 8);
        Intent intent = new Intent(CameraExcelActivity.this, ChooseImageOrCameraActivity.class);
        intent.putExtra("selectContent", intentCode);
        startActivityForResult(intent, 1001);
    }

    /**
     * Despite its name, this method does not crop. It recycles the previous bitmap, then stores
     * the new one, rotating it only for camera shots.
     */
    private void cropImage(Bitmap originalBitmap, int rotateDegree, boolean needRotate) {
        BitmapUtils.recycleBitmap(mOriginalBitmap);
        if (needRotate) {
            int degree = rotateDegree;
            // A fallback for when the JPEG reports no rotation but a portrait preview produced a
            // landscape frame. For example, a degree of 0, a 1080x1920 view and a 4000x3000 bitmap
            // give a rotation of 90.
            if (degree == 0
                    && autoFitTextureView.getWidth() < autoFitTextureView.getHeight()
                    && originalBitmap.getWidth() > originalBitmap.getHeight()) {
                degree = 90;
            }
            if (degree != 0) {
                mOriginalBitmap = BitmapUtils.rotateBitmap(originalBitmap, degree);
            } else {
                mOriginalBitmap = originalBitmap;
            }
        } else {
            mOriginalBitmap = originalBitmap;
        }
    }

    private void startScanAsExcelThread() {
        mLoadingView.show(getResources().getString(R.string.scanning_ocr));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap originalScannedBitmap;
                if (isScanWithNoCrop) {
                    // scaleByExcelSize may return the same object. The old bitmap is recycled only
                    // when a new one came back.
                    Bitmap originalBitmap = BitmapUtils.scaleByExcelSize(mOriginalBitmap);
                    // 返回的还是同一张位图是无需回收，不一样则进行回收
                    if (mOriginalBitmap != originalBitmap) {
                        BitmapUtils.recycleBitmap(mOriginalBitmap);
                        mOriginalBitmap = originalBitmap;
                    }
                    // A 0.35 scale copy is made for the saved JPG from JPGUtil. The full-size
                    // bitmap is kept for OCR and for the original image file.
                    originalScannedBitmap = BitmapUtils.scaleBitmap(mOriginalBitmap, 0.35f);
                } else {
                    // The crop view returns the area the user selected. It is then scaled and the
                    // intermediate bitmap is freed when scaling made a new one.
                    Bitmap scannedBitmap = cropImageView.crop();
                    mOriginalBitmap = BitmapUtils.scaleByExcelSize(scannedBitmap);
                    originalScannedBitmap = BitmapUtils.scaleBitmap(mOriginalBitmap, 0.35f);
                    // 返回的还是同一张位图是无需回收，不一样则进行回收
                    if (mOriginalBitmap != scannedBitmap) {
                        BitmapUtils.recycleBitmap(scannedBitmap);
                    }
                }
                // One timestamp name is shared by the JPG files and the xlsx file, so they pair up
                // later.
                final String docFileNameByTimestamp = FileUtils.createDocFileNameByTimestamp();

                final File currentJPGFile = JPGUtil.imgTransformJpg(originalScannedBitmap, docFileNameByTimestamp);
                final File originalJPGFile = OCRUtils.saveOcrOriginalImageToLocal(mOriginalBitmap, docFileNameByTimestamp);
                // The base64 string is taken before recycling, because the network request only
                // needs the string and not the bitmaps.
                String excelBase64 = ExcelHttpUtil.getBase64(mOriginalBitmap);
                BitmapUtils.recycleBitmap(mOriginalBitmap);
                BitmapUtils.recycleBitmap(originalScannedBitmap);
                // If either image fails to save, the screen shows a toast and closes without
                // calling the network.
                if (currentJPGFile == null || originalJPGFile == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CameraExcelActivity.this, getResources().getString(R.string.toast_string_ocr_recognize_failed), Toast.LENGTH_SHORT).show();
                            mLoadingView.hide();
                            finish();
                        }
                    });
                    return;
                }

                ExcelHttpUtil.requestExcelOcr(excelBase64, mIsLineLess, new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        Log.e("Excel", "getOrderInfo() onFailure = " + e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CameraExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                mLoadingView.hide();
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) {
                        try {
                            String responseStr = response.body().string();
                            Gson gson = new Gson();
                            AliExcelResult aliExcelResult = gson.fromJson(responseStr, AliExcelResult.class);
                            if (aliExcelResult.isSuccess()) {
                                String tables = aliExcelResult.getTables();
                                // Removes the two-character text sequence backslash-n from the
                                // returned table string before it is converted to xlsx.
                                String tablesHandled = tables.replace("\\n", "");

                                File excelXlsxFile = PdfUtils.excelTransformXlsxFile(tablesHandled, docFileNameByTimestamp);
                                OCRUtils.setCurrentOCRExcelFiles(excelXlsxFile, currentJPGFile);

                                Intent intent = new Intent();
                                intent.putExtra("scannedResultOCRExcel", true);
                                // The result is set on the worker thread before finish() runs on
                                // the UI thread, so the caller receives RESULT_OK with the extra.
                                setResult(RESULT_OK, intent);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingView.hide();
                                        finish();
                                    }
                                });
                            } else {
                                Log.d("Excel", "startScanAsExcelThread() failed ");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CameraExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                        mLoadingView.hide();
                                        finish();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.d("Excel", "startScanAsExcelThread() Exception = " + e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CameraExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                    mLoadingView.hide();
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

}
