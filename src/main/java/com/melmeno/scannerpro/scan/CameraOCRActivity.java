/*
 * Runs the page capture flow inherited from CameraActivity with OCR titles. A cropped page is
 * scaled to the OCR size, saved under one timestamp name both as a 35% JPG and as the OCR
 * original, and the original is sent to OCRManager.recognizeGeneralBasic. On success, the
 * recognised text is written to a txt file linked with the JPG, the result carries
 * scannedResultOCR, and the activity finishes. On a failed response or a parse or write error,
 * both saved files are deleted, a toast is shown, and the activity finishes.
 */
package com.melmeno.scannerpro.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.scanlibrary.data.OCRJsonObject;
import com.scanlibrary.ocr.OCRManager;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.OCRUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.R;

import java.io.File;

/**
 * 拍照识别文字（通用或手写，见 OCRManager.mOcrType）：拍照或选图、裁剪、识别，保存 txt 文档后返回 scannedResultOCR
 */
public class CameraOCRActivity extends CameraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handwriting label is chosen when OCRManager.mOcrType is 2.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_camera_title)).setText(OCRManager.mOcrType == 2 ?
                R.string.label_ocr_handwriting : R.string.label_ocr);
        ((TextView) findViewById(R.id.scanButtonOk)).setText(R.string.label_scan_ocr);
    }

    @Override
    protected void onPageCropped(Bitmap cropped) {
        // A missing crop goes straight to the failure path.
        if (cropped == null) {
            onOcrFailed();
            return;
        }
        // scaleByOcrSize may return the same bitmap, and cropped is recycled only when it returned
        // a different one, because original is still needed.
        Bitmap original = BitmapUtils.scaleByOcrSize(cropped);
        // The thumbnail is 35% of each side, so a 2000x3000 page gives about 700x1050.
        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(original, 0.35f);
        if (original != cropped) {
            BitmapUtils.recycleBitmap(cropped);
        }
        //生成文件并保存到本地
        final String fileName = FileUtils.createDocFileNameByTimestamp();
        // Both files share fileName, which lets the failure paths delete them together.
        final File jpgFile = JPGUtil.imgTransformJpg(scaledBitmap, fileName);
        final File ocrOriginalImage = OCRUtils.saveOcrOriginalImageToLocal(original, fileName);
        // Both bitmaps are recycled here, so every later step works only with the saved files.
        BitmapUtils.recycleBitmap(original);
        BitmapUtils.recycleBitmap(scaledBitmap);
        if (jpgFile == null || ocrOriginalImage == null) {
            onOcrFailed();
            return;
        }
        OCRManager.recognizeGeneralBasic(this, ocrOriginalImage, new OCRManager.OCRCallBack() {
            @Override
            public void succeed(String json) {
                try {
                    // Any exception from parsing the response or writing the txt file falls
                    // through to the cleanup below.
                    OCRJsonObject ocrJsonObject = new Gson().fromJson(json, OCRJsonObject.class);
                    // 把string存储为txt文件，同时关联生成的jpg文件
                    File txtFile = PdfUtils.textTransformTxtFile(ocrJsonObject.getString(), fileName);
                    OCRUtils.setCurrentOCRTxtFiles(txtFile, jpgFile);
                    //返回OCR识别完成的结果
                    Intent intent = new Intent();
                    // The result is set before finishing, so the caller receives scannedResultOCR
                    // with RESULT_OK.
                    intent.putExtra("scannedResultOCR", true);
                    setResult(RESULT_OK, intent);
                    // UI work is posted with runOnUiThread, so it runs correctly whichever thread
                    // calls back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.hide();
                            finish();
                        }
                    });
                } catch (Exception e) {
                    Log.d("CameraOCR", "OCR Exception = " + e.toString());
                    FileUtils.deleteFile(jpgFile);
                    // The OCR original is removed by its file name, matching how it was saved.
                    OCRUtils.deleteOcrOriginalImageToLocal(fileName);
                    onOcrFailed();
                }
            }

            @Override
            public void failed(String error) {
                Log.e("CameraOCR", "OCR error = " + error);
                FileUtils.deleteFile(jpgFile);
                OCRUtils.deleteOcrOriginalImageToLocal(fileName);
                onOcrFailed();
            }
        });
    }

    /**
     * Every failure ends the activity: a toast is shown, the loading view is hidden, and finish
     * runs on the UI thread.
     */
    private void onOcrFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CameraOCRActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                mLoadingView.hide();
                finish();
            }
        });
    }
}
