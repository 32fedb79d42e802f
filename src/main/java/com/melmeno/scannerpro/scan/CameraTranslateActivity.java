/*
 * Captures a photo with the in-app camera or picks one from the gallery, sends it for translation
 * and shows the translated image with share, save and edit actions. A shutter tap hands the camera
 * bitmap to cropImage on a worker thread. startScanTranslating then runs on the UI thread: it
 * scales the image, shows it and calls startTranslating, whose callback parses the JSON reply and
 * decodes the returned base64 image into mResultBitmap. A gallery pick goes through
 * ChooseImageOrCameraActivity under request code 1001 and rejoins the same path through a bitmap
 * passed via BitmapUtils.setBitmapSelectedFromCertificate. mOriginalBitmap, mResultBitmap and
 * jpegFile are shared by these steps and are released on retake and in onDestroy, while any
 * translation failure closes the activity.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.View.ZoomImageView;
import com.melmeno.scannerpro.adapter.LanguageTranslateAdapter;
import com.melmeno.scannerpro.camera2.AutoFitTextureView;
import com.melmeno.scannerpro.camera2.Camera2Manager;
import com.melmeno.scannerpro.cardscanner.camera.CameraUtils;
import com.melmeno.scannerpro.translate.TranslateContentEditActivity;
import com.melmeno.scannerpro.translate.TranslateManager;
import com.melmeno.scannerpro.translate.data.Language;
import com.melmeno.scannerpro.translate.data.LanguageBean;
import com.melmeno.scannerpro.translate.data.TranslateImageResponse;
import com.melmeno.scannerpro.util.CommonUtils;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.TranslateUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 拍照翻译
 */
public class CameraTranslateActivity extends Activity implements View.OnClickListener {

    /**
     * Built in initView, which runs in onCreate, so the lifecycle callbacks that call it
     * (onResume, onPause, onDestroy) always see an instance.
     */
    private Camera2Manager camera2Manager;

    private ScannerLoadingView mLoadingView;
    private ImageView mIvFocusView;
    private ImageView mIvCameraFlash;
    private ZoomImageView mIvPreview;
    private View llTranslatePreview;
    private AutoFitTextureView autoFitTextureView;
    private View rlChooseLanguageView;
    private RecyclerView recyclerViewLanguage;
    private TextView tvChooseLanguage;
    private TextView tv_language_from;
    private TextView tv_language_to;

    /**
     * Codes sent to TranslateManager.translateByImage as source and target; the language picker
     * replaces them with the chosen languageValue.
     */
    private String mLanguageFrom = "auto";
    private String mLanguageTo = "zh";
    /**
     * Decides which of the two language fields the picker's selection writes to; the from-row tap
     * sets it true and the to-row tap sets it false.
     */
    private boolean mChoosedFromLanguage = true;
    private ArrayList<LanguageBean> languageBeanList = new ArrayList<>();
    private LanguageTranslateAdapter adapter;


    /**
     * Capture or picked image, later swapped for its scaled copy; cropImage recycles the previous
     * one before assigning a new one.
     */
    private Bitmap mOriginalBitmap;
    /**
     * Placeholder put back into the preview on retake; it lives until onDestroy.
     */
    private Bitmap mBitmapEmpty;
    /**
     * Translated image decoded from the response; null until the first success, and share and save
     * do nothing without it.
     */
    private Bitmap mResultBitmap;
    private TranslateImageResponse mTranslateResponse;
    /**
     * Share JPEG, created on the first share and reused on later shares; retake and onDestroy
     * delete it.
     */
    private File jpegFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_translate);

        // Order matters: initData fills languageBeanList before initList hands it to the adapter,
        // and initView finds the views before initListener and initList use them.
        initData();
        initView();
        initListener();
        initList();
    }

    private void initList() {
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new LanguageTranslateAdapter();
        adapter.setDataList(languageBeanList);
        // Picker selection hides the overlay, stores the code in the from or to field according to
        // mChoosedFromLanguage, and shows the display name in the matching label.
        adapter.setOnItemClickListener(new LanguageTranslateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String languageName, String languageValue) {
                rlChooseLanguageView.setVisibility(View.GONE);
                if (mChoosedFromLanguage) {
                    mLanguageFrom = languageValue;
                    tv_language_from.setText(languageName);
                } else {
                    mLanguageTo = languageValue;
                    tv_language_to.setText(languageName);
                }
            }
        });
        recyclerViewLanguage.setLayoutManager(mLinearLayoutManager);
        recyclerViewLanguage.setAdapter(adapter);
    }

    private void initData() {
        mBitmapEmpty = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_normal_file);
        // Names and codes are paired by index, so languageValueList must be at least as long as
        // languageNameList or this loop throws.
        for (int i = 0; i < Language.languageNameList.length; i++) {
            LanguageBean bean = new LanguageBean();
            bean.setLanguageName(Language.languageNameList[i]);
            bean.setLanguageValue(Language.languageValueList[i]);
            languageBeanList.add(bean);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera2Manager.onDestroy();

        // Releases the placeholder, capture and result bitmaps and removes the temporary share
        // JPEG.
        BitmapUtils.recycleBitmap(mBitmapEmpty);
        BitmapUtils.recycleBitmap(mOriginalBitmap);
        BitmapUtils.recycleBitmap(mResultBitmap);
        FileUtils.deleteFile(jpegFile);
    }

    @Override
    protected void onPause() {
        // Flash is switched off and its icon reset before the camera is paused.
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
        recyclerViewLanguage = findViewById(R.id.recyclerViewLanguage);
        tvChooseLanguage = findViewById(R.id.tv_choose_language);
        tv_language_from = findViewById(R.id.tv_language_from);
        tv_language_to = findViewById(R.id.tv_language_to);

        mIvFocusView = findViewById(R.id.iv_focus_view);
        mIvPreview = findViewById(R.id.iv_preview);
        llTranslatePreview = findViewById(R.id.ll_excel_preview);
        rlChooseLanguageView = findViewById(R.id.rl_choose_language);
        autoFitTextureView = findViewById(R.id.autoTextureView);
        mLoadingView = findViewById(R.id.loadingView);
        mIvCameraFlash = findViewById(R.id.iv_camera_flash);

        camera2Manager = new Camera2Manager(this, autoFitTextureView, mIvFocusView);
    }

    private void initListener() {
        findViewById(R.id.iv_camera_take).setOnClickListener(this);
        findViewById(R.id.iv_camera_close).setOnClickListener(this);
        findViewById(R.id.iv_choose_photo).setOnClickListener(this);
        findViewById(R.id.iv_camera_flash).setOnClickListener(this);

        findViewById(R.id.tv_take_photo_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake: restores the placeholder, hides the result panel, releases both bitmaps
                // and the share file, then restarts the camera preview.
                mIvPreview.setImageBitmap(mBitmapEmpty);
                llTranslatePreview.setVisibility(View.GONE);
                BitmapUtils.recycleBitmap(mOriginalBitmap);
                BitmapUtils.recycleBitmap(mResultBitmap);
                FileUtils.deleteFile(jpegFile);
                // Nulling it makes the next shareResultJpg write a fresh JPEG for the new result
                // rather than point at the deleted file.
                jpegFile = null;
                camera2Manager.startRepeatingPreviewByTakePhoto();
            }
        });


        // Empty handlers on these overlays consume taps so they do not fall through to the camera
        // controls underneath.
        rlChooseLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        llTranslatePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastClick filters rapid repeat taps so one press triggers a single share, save
                // or edit.
                if(!CommonUtils.isFastClick())
                    shareResultJpg();
            }
        });

        findViewById(R.id.buttonSaveGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isFastClick())
                    saveToGallery();
            }
        });

        findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isFastClick())
                    goToEdit();
            }
        });

        findViewById(R.id.backButtonChooseLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlChooseLanguageView.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ll_language_from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChoosedFromLanguage = true;
                // The same overlay serves both directions; only the title and mChoosedFromLanguage
                // differ.
                tvChooseLanguage.setText("选择原文语种");
                rlChooseLanguageView.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.ll_language_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChoosedFromLanguage = false;
                tvChooseLanguage.setText("选择译文语种");
                rlChooseLanguageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void goToEdit() {
        // Hands source and translated text to the edit screen through TranslateUtil's static
        // fields; with no response yet, those fields keep whatever they last held.
        if (mTranslateResponse != null) {
            TranslateUtil.mTranslateStringSrc = mTranslateResponse.getData().getSumSrc();
            TranslateUtil.mTranslateStringDst = mTranslateResponse.getData().getSumDst();
        }
        startActivity(new Intent(CameraTranslateActivity.this, TranslateContentEditActivity.class));
    }

    private void shareResultJpg() {
        if (mResultBitmap == null) {
            return;
        }

        if (jpegFile == null) {
            // Written once per result; the name is the current millisecond count plus "_trans".
            jpegFile = JPGUtil.imgTransformJpgTemp(mResultBitmap,
                    System.currentTimeMillis() + "_trans");
        }

        MyDocManager.getInstance().shareJpg(this, jpegFile);
    }

    private void saveToGallery() {
        // The recycled check matters after a retake, which recycles the bitmap but leaves the
        // field set.
        if (mResultBitmap == null || mResultBitmap.isRecycled()) {
            return;
        }

        // Saving runs on the UI thread, so the loading view brackets the whole call.
        mLoadingView.show(getResources().getString(R.string.loading_saving));
        String fileName = FileUtils.createTranslateDocFileNameByTimestamp() + ".jpg";
        boolean isSvaeSuccess = BitmapUtils.saveBitmapToGallery(this, mResultBitmap, fileName);
        mLoadingView.hide();

        if (isSvaeSuccess) {
            Toast.makeText(this, getResources().getString(
                    R.string.toast_string_save_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(
                    R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void takePhoto() {
        // Loading view stays up until the worker thread has rotated the capture and posted back to
        // the UI thread.
        mLoadingView.show(getResources().getString(R.string.loading_handle_width));

        camera2Manager.takePicture(new Camera2Manager.TakePictureCallback() {
            @Override
            public void onTakePicture(final Bitmap bitmap, final int jpegDegree) {
                // 生成图片耗时操作不能放到ui线程中, 影响体验
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // mOriginalBitmap is written here on the worker thread and read only after
                        // runOnUiThread, inside startScanTranslating.
                        cropImage(bitmap, jpegDegree, true);

                        CameraTranslateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingView.hide();
                                startScanTranslating();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void startScanTranslating() {
        // A null or recycled capture stops here, with the loading view already hidden and nothing
        // sent.
        if (mOriginalBitmap == null) {
            return;
        }
        if (mOriginalBitmap.isRecycled()) {
            return;
        }
        //做一次预处理 压缩图片
        Bitmap tempBitmap = BitmapUtils.scaleByTranslateImageSize(mOriginalBitmap);
        if (mOriginalBitmap != tempBitmap) {
            BitmapUtils.recycleBitmap(mOriginalBitmap);
            mOriginalBitmap = tempBitmap;
        }
        llTranslatePreview.setVisibility(View.VISIBLE);
        mIvPreview.setImageBitmap(mOriginalBitmap);
        startTranslating();
    }


    /**
     * 关闭闪光灯
     */
    private void closeCameraFlash() {
        // closeFlash's returned flag picks the icon: true shows the on icon, false the off icon.
        boolean isFlashOpened = camera2Manager.closeFlash();
        mIvCameraFlash.setImageResource(isFlashOpened ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera_close:
                Intent intent = new Intent();
                // Closing reports RESULT_CANCELED with an empty intent to any caller.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;

            case R.id.iv_camera_flash:
                if (CameraUtils.hasFlash(this)) {
                    // switchFlashLight returns the new state, which picks the icon; devices
                    // without a flash only get a toast.
                    boolean open = camera2Manager.switchFlashLight();
                    mIvCameraFlash.setImageResource(open ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
                } else {
                    Toast.makeText(this, R.string.string_no_flash, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_camera_take:
                if(!CommonUtils.isFastClick())
                    takePhoto();
                break;

            case R.id.iv_choose_photo:
                if(!CommonUtils.isFastClick())
                    openMedia(8);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches openMedia; the picked bitmap is read from BitmapUtils, used with rotation 0
        // as a non-camera image, then cleared so a later result cannot reuse it.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap = BitmapUtils.getBitmapSelectedFromCertificate();
                if (bitmap == null) {
                    return;
                }
                cropImage(bitmap, 0, false);
                startScanTranslating();
                BitmapUtils.setBitmapSelectedFromCertificate(null);
            }
        }
    }

    // 通过 position 显示不同的弹窗, 图片获取
    private void openMedia(int position) {
        // Each flag is true only for its own position, so position 8 sets certificate mode and
        // clears the other three.
        ScanConstants.setCameraScanModeOCR(position == 3);
        ScanConstants.setIsMediaScanModeOCR(position == 6);
        ScanConstants.setIsMediaScanModeSignature(position == 7);
        ScanConstants.setIsMediaScanModeCertificate(position == 8);

        Intent intent = new Intent(this, ChooseImageOrCameraActivity.class);
        // ChooseImageOrCameraActivity reads "selectContent"; for 8 it opens the gallery picker.
        intent.putExtra("selectContent", position);
        startActivityForResult(intent, 1001);
    }

    /**
     * 按旋转角度处理图片, 拍照时必要时补正旋转
     */
    private void cropImage(Bitmap bitmap, int rotation, boolean fromCamera) {
        // The previous capture is recycled first, because each call replaces mOriginalBitmap.
        BitmapUtils.recycleBitmap(mOriginalBitmap);
        if (fromCamera) {
            //单独处理下旋转角
            if (rotation == 0 && autoFitTextureView.getWidth() < autoFitTextureView.getHeight() && bitmap.getWidth() > bitmap.getHeight()) {
                rotation = 90;
            }
            if (rotation != 0) {
                mOriginalBitmap = BitmapUtils.rotateBitmap(bitmap, rotation);
            } else {
                mOriginalBitmap = bitmap;
            }
        } else {
            mOriginalBitmap = bitmap;
        }
    }

    // 开始翻译
    private void startTranslating() {
        mLoadingView.show(getResources().getString(R.string.scanning_translating));
        //开始翻译
        File file = new File(JPGUtil.saveToLocalCacheAsJpeg(mOriginalBitmap));
        TranslateManager.translateByImage(file, mLanguageFrom, mLanguageTo, new TranslateManager.TranslateImageCallback() {
            @Override
            public void onSuccess(final String responseString) {
                // Parsing and view updates are posted to the UI thread because they touch views.
                CameraTranslateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SSQQLL", "调用翻译接口 response：" + responseString);
                        try {
                            Gson gson = new Gson();
                            TranslateImageResponse translateImageResponse = gson.fromJson(responseString, TranslateImageResponse.class);
                            // Only the string error_code "0" counts as success; any other code, or
                            // a parse exception, takes the failure path that closes the activity.
                            if ("0".equals(translateImageResponse.getError_code())) {
                                onTranslateSuccess(translateImageResponse);
                            } else {
                                onTranslateFiled();
                            }
                        } catch (Exception e) {
                            onTranslateFiled();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable error) {
                CameraTranslateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTranslateFiled();
                    }
                });
            }
        });
    }

    // 翻译成功回调
    private void onTranslateSuccess(TranslateImageResponse response) {
        this.mTranslateResponse = response;
        mLoadingView.hide();
        // pasteImg holds the translated image as base64; malformed base64 throws and is routed to
        // the failure path.
        String b64 = this.mTranslateResponse.getData().getPasteImg();
        try {
            byte[] decode = Base64.decode(b64, Base64.DEFAULT);
            mResultBitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            mIvPreview.setImageBitmap(mResultBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            onTranslateFiled();
        }
    }

    // 翻译失败回调
    private void onTranslateFiled() {
        // Failure hides the loading view, shows a toast and finishes the activity.
        mLoadingView.hide();
        Toast.makeText(this, getResources().getString(R.string.toast_string_data_handle_failed), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * System back is ignored; the activity closes only through backButton, iv_camera_close or a
     * translation failure.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
