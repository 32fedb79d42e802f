/*
 * Reuses the CameraActivity capture and crop flow for a single page. It retitles the screen on
 * create. When a cropped bitmap arrives, it hands the bitmap over through CropCacheUtil and closes
 * with RESULT_OK, so the caller reads the page from the cache and not from the result Intent.
 */
package com.melmeno.scannerpro.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.util.CropCacheUtil;

/**
 * 拍一页（添加或替换页面）：拍照或选图、裁剪，页面放入 CropCacheUtil.setBitmapReTakePhoto 后返回 RESULT_OK
 */
public class CameraReTakeActivity extends CameraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_camera_title)).setText(R.string.label_add_page);
    }

    @Override
    protected void onPageCropped(final Bitmap cropped) {
        // Hiding the loading view, showing a toast and finishing must all happen on the UI thread,
        // so the whole handler is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.hide();
                // A null crop means processing failed, so the activity stays open and sets no
                // result.
                if (cropped == null) {
                    Toast.makeText(CameraReTakeActivity.this, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The page must be cached before finish, because the returned Intent is empty and
                // carries no data.
                CropCacheUtil.setBitmapReTakePhoto(cropped);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
