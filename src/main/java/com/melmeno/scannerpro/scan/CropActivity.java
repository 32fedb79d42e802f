/*
 * Shows one image file for manual cropping, lets the user rotate it in 90-degree steps, and on
 * confirm stores the cropped bitmap in CropCacheUtil in the slot chosen by the image type from the
 * launching intent. onCreate binds the views, then the listeners, then loads the data. The
 * activity finishes at once if the intent has no path or no type. Confirm returns RESULT_OK with
 * an empty intent, so the caller reads the crop from the cache, not from the result.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.util.CropCacheUtil;

import java.io.File;

import me.pqpo.smartcropperlib.view.CropImageView;

public class CropActivity extends Activity implements View.OnClickListener {
    private CropImageView cropImageView;
    /**
     * Bitmap now shown for cropping; each rotation replaces it, and onDestroy recycles it.
     */
    private Bitmap mBitmapOriginal;

    /**
     * 0: 没有参数
     * 1: 单证照 - 正反面拍照
     * 2: 单证照 - 第一张正面拍照
     * 3: 单证照 - 第二张反面拍照
     */
    int imageType;
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        filePath = intent.getStringExtra("reCropJpegPath");
        // A missing type extra reads as 0, which the check below treats the same as a missing
        // path.
        imageType = intent.getIntExtra("reCropJpegType", 0);
        if (TextUtils.isEmpty(filePath) || imageType == 0) {
            finish();
        } else {
            // initView must already have run, since the loaded bitmap goes straight into
            // cropImageView.
            mBitmapOriginal = BitmapUtils.getBitmapFromFile(new File(filePath), false);
            cropImageView.setImageToCrop(mBitmapOriginal);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(cropImageView);
    }

    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_rotation).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private void initView() {
        cropImageView = findViewById(R.id.iv_crop);
        cropImageView.setAutoScanEnable(false);
    }

    private void rotationBitmap() {
        if (mBitmapOriginal != null && !mBitmapOriginal.isRecycled()) {
            // Rotates a copy so that the old bitmap is recycled only after the rotated one is in
            // the view; four presses bring the image back to its first orientation.
            Bitmap mBitmapTmp = BitmapUtils.copyBitmap(mBitmapOriginal);
            Bitmap mBitmap = BitmapUtils.rotateBitmap(mBitmapTmp, 90f);
            cropImageView.setAutoScanEnable(false);
            cropImageView.setImageToCrop(mBitmap);
            BitmapUtils.recycleBitmap(mBitmapOriginal);
            mBitmapOriginal = mBitmap;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_rotation:
                rotationBitmap();
                break;
            case R.id.btn_confirm:
                Bitmap bitmap = cropImageView.crop();

                // Any other type stores nothing, but the result is still RESULT_OK.
                switch (imageType) {
                    case 1:
                        CropCacheUtil.setSingleCardBitmap(bitmap);
                        break;
                    case 2:
                        CropCacheUtil.setFrontCardBitmap(bitmap);
                        break;
                    case 3:
                        CropCacheUtil.setBackCardBitmap(bitmap);
                        break;
                }

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

}
