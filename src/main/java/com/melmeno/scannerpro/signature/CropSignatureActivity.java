/*
 * Lets the user crop and rotate a signature photo, then saves it as a PNG with the paper made
 * transparent. The bitmap arrives through CropCacheUtil, and the cache slot is emptied as soon as
 * it is read, so from then on this screen owns the bitmap and recycles it in onDestroy. On
 * confirm, a worker thread crops the view's image, removes the white background with
 * BitmapOperater, writes the PNG to the signature folder and registers the file with
 * MySignatureManager. The loading view is shown before that thread starts and hidden on the UI
 * thread, which closes the screen only if a file was written.
 */
package com.melmeno.scannerpro.signature;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.scanlibrary.nativelib.BitmapOperater;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MySignatureManager;

import java.io.File;

import me.pqpo.smartcropperlib.view.CropImageView;

/**
 * 裁剪拍照或相册选中的签名，去掉纸的白底（透明背景）后保存为新签名
 */
public class CropSignatureActivity extends Activity implements View.OnClickListener {

    // 比周围纸面暗不到该百分比的像素变为透明
    private static final float REMOVE_WHITE_PERCENT = 25f;

    private CropImageView cropImageView;
    private ScannerLoadingView loadingView;
    /**
     * The bitmap shown for cropping. Each rotation replaces it, and onDestroy recycles the current
     * one.
     */
    private Bitmap mBitmapOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_signature);
        cropImageView = findViewById(R.id.iv_crop);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_rotation).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        mBitmapOriginal = CropCacheUtil.getSignatureOriginCropBitmap();
        // Emptying the slot stops the cache from holding a bitmap that this screen will later
        // recycle.
        CropCacheUtil.setSignatureOriginCropBitmap(null);
        // A missing or already recycled bitmap cannot be shown, so the screen shows a toast and
        // closes before setImageToCrop is called.
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
            Toast.makeText(this, R.string.toast_string_image_not_exist, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cropImageView.setImageToCrop(mBitmapOriginal);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(cropImageView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_rotation:
                // Turns a copy by 90 degrees, so four taps bring the original orientation back.
                // The view gets the new bitmap before the old one is recycled, so the view never
                // draws a recycled bitmap.
                Bitmap rotated = BitmapUtils.rotateBitmap(BitmapUtils.copyBitmap(mBitmapOriginal), 90f);
                cropImageView.setImageToCrop(rotated);
                BitmapUtils.recycleBitmap(mBitmapOriginal);
                mBitmapOriginal = rotated;
                break;
            case R.id.btn_confirm:
                saveSignature();
                break;
        }
    }

    private void saveSignature() {
        loadingView.show(R.string.loading_saving);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cropping, background removal and the PNG write run off the UI thread. A null
                // crop skips saving and ends in the failure toast.
                Bitmap signature = cropImageView.crop();
                File file = null;
                if (signature != null) {
                    // The background is removed from the cropped bitmap before it is written, and
                    // the PNG format keeps the transparency this makes.
                    BitmapOperater.removeWhiteBackgroundColor(signature, REMOVE_WHITE_PERCENT);
                    // The millisecond timestamp in the name keeps repeated saves from overwriting
                    // each other.
                    file = FileUtils.writeSignaturePNGFile("cam_scan_signature" + System.currentTimeMillis() + ".png", signature);
                    BitmapUtils.recycleBitmap(signature);
                }
                if (file != null) {
                    // Only a file that was actually written is flagged as new and added to the
                    // manager.
                    MySignatureManager.getInstance().setHasNewSignature(true);
                    MySignatureManager.getInstance().addSignature(file);
                }
                // Copied into a final local so the UI-thread runnable can read the outcome.
                final boolean saved = file != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        if (!saved) {
                            Toast.makeText(CropSignatureActivity.this, R.string.toast_string_save_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
