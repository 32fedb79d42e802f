/*
 * Lets the user re-edit one scanned page image: it decodes the JPEG named in the launching intent,
 * lays it out as a base bitmap, and then lets the user apply a filter, move beauty sliders,
 * recolour handwriting, add a watermark, annotate, erase or re-crop before the result is handed
 * back through CropCacheUtil. Image state moves through three bitmaps: mBitmapOriginal is the
 * laid-out base, mBitmapFiltred is that base with the chosen filter, and mBitmapBeautied adds
 * slider, colour and watermark effects and is what the preview shows. Annotation and eraser
 * strokes live in the BitmapAnnotationUtil singleton and are merged into the image only when
 * saving.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;
import cn.hzw.doodle.util.BitmapAnnotationUtil;

import com.google.gson.Gson;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.nativelib.BeautyOperater;
import com.scanlibrary.nativelib.BitmapOperater;
import com.scanlibrary.nativelib.OpenCVOperater;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.AliTestPaperResult;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.dialog.WatermarkDialog;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.TestPaperHttpUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Acts as the click listener for every view registered in initListener. The signature colour
 * swatches and the three seek bars use their own anonymous listeners instead.
 */
public class ReEditPageImageActivity extends Activity implements View.OnClickListener {
    private View mCropLayout;
    private ImageView mIvBackButton;
    private ImageView mIvPreview;
    private ImageView mIvPreviewAnnotation;
    private ImageView mIvPreviewEraser;
    /**
     * buttomBar holds the filter choices for every crop type except 1.02F, which shows
     * buttomBarColor instead. buttomBeautyBar is the container for the slider panel; its
     * visibility also gates the slider handlers.
     */
    private View buttomBar;
    private View buttomBarColor;
    private View buttomBeautyBar;
    /**
     * Exactly one of these highlight frames is visible at a time, the one matching mFilterType;
     * setFilterBitmap updates all six together.
     */
    private View filterBorderOriginal;
    private View filterBorderMagic;
    private View filterBorderGray;
    private View filterBorderWB;
    private View filterBorderRemoveShadow;
    private View filterBorderBrightneing;
    /**
     * Read only when saving with crop type 1.01F, where it chooses between a full A4 page and A4
     * width scaling.
     */
    private RadioButton radioButtonA4Size;
    private SeekBar mSeek_contrast;
    private SeekBar mSeek_enhanceBackground_White;
    private SeekBar mSeek_enhanceBorder_White;
    private TextView tvContrastValue;
    private TextView tvEnhanceBackgroundValue;
    private TextView tvEnhanceBorderValue;
    private ScannerLoadingView loadingView;
    private WatermarkDialog mWatermarkDialog;

    private FileNameEditDialog mFileNameEditDialog;

    /**
     * Each field owns its bitmap and recycles it before being reassigned. Every rebuild starts
     * from a fresh copy of the stage before it, so repeated slider moves do not compound their
     * effects.
     */
    private Bitmap mBitmapOriginal;
    private Bitmap mBitmapFiltred;
    private Bitmap mBitmapBeautied;

    /**
     * Compared by exact float equality against literals throughout the class. onCreate sets 1.01F
     * and is the only assignment here, so any new value must be written with the identical literal
     * for the checks to match.
     */
    private float mCurrentCropType;
    /**
     * Always one of the FILTER_TYPE_* constants; setFilterBitmap falls back to
     * FILTER_TYPE_ORIGINAL for any other value.
     */
    private int mFilterType = FILTER_TYPE_ORIGINAL;
    /**
     * When non-zero it holds a packed ARGB colour from a colour resource, and it is split into
     * four channels each time it is applied.
     */
    private int mHandWriteTextColor = 0;//0=不修改手写颜色
    /**
     * Both thresholds come from the background slider as progress / 3; which one is set depends on
     * whether the black-and-white filter is active.
     */
    private int mAdaptiveThresholdC = 0;//黑白模式阈值
    private int mAdaptiveThresholdC_non_black = 0;//非黑白模式阈值
    /**
     * Taken directly from the border slider's progress, so it ranges over that slider's own scale.
     */
    private int mEnhanceBorder = 0;
    /**
     * Starts at 100 and resetBeautyStatus restores 100, while the original-filter slider stores
     * progress / max (0 to 1) and updateToBlackAndWhiteMode stores 0.
     */
    private float mEnhanceBackground = 1.0f * 100;
    /**
     * Contrast multiplier computed as 1 + progress / max; 1 leaves contrast unchanged.
     */
    private float mEnhanceContrast = 1f;
    private int mShareTimes = 1;

    /**
     * isShowBeauty and isShowFilter track the requested open state of the two bottom panels and
     * flip at once, even though the views only become GONE after the hide animation ends.
     */
    private boolean isShowBeauty;
    /**
     * Set once a slider or the black-and-white reset touches the image, cleared by
     * resetBeautyStatus; rebuilds use it to decide whether to reapply the slider values.
     */
    private boolean isBeautify;
    private boolean isShowFilter;

    /**
     * Chooses the crop path: a single image goes straight to CropActivity, while the front/back
     * layout opens the in-page crop chooser.
     */
    private boolean isSingleCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reedit_page_image);
        // Must be set before initView, which reads it to decide whether the watermark and
        // save-size sections are visible.
        mCurrentCropType = 1.01F;
        initView();
        // The decoded JPEG is cached first because loadScannedBitmap reads it back from
        // CropCacheUtil rather than from a field.
        CropCacheUtil.setSingleCardBitmap(loadJpeg());
        // The remaining setup waits for this callback because for crop type 1.012F the bitmap
        // arrives only after a network round trip.
        loadScannedBitmap(new BitmapLoadCallback() {
            @Override
            public void onLoadBitmapFinish() {
                initData();
                initScannedData(false);
                initListener();
                resetBeautyStatus();
                initBeautyFunction();
                // Crop type 1.02F labels the panel as colour settings; every other type labels it
                // as filters.
                tvFilterName.setText(getResources().getString(mCurrentCropType == 1.02F ? R.string.string_color_setting : R.string.string_filter));
            }
        });
    }

    // =====================================================================================================
    //                                              数据初始化
    // =====================================================================================================
    private String mWaterMarkString;
    private String mJpegFilePath;
    /**
     * Reads the file path from the intent extra and keeps it in mJpegFilePath, because the re-crop
     * buttons later pass that same path to CropActivity.
     */
    private Bitmap loadJpeg() {
        mJpegFilePath = getIntent().getStringExtra("reEditImageFilePath");
        return BitmapUtils.getBitmapFromFile(new File(mJpegFilePath), false);
    }

    private void initView() {
        mCropLayout = findViewById(R.id.rl_crop_layout);
        mIvBackButton = (ImageView) findViewById(R.id.iv_back);
        mIvPreview = (ImageView) findViewById(R.id.iv_preview_View);
        mIvPreviewAnnotation = (ImageView) findViewById(R.id.iv_preview_annotation);
        mIvPreviewEraser = (ImageView) findViewById(R.id.iv_preview_eraser);
        tvFileName = (TextView) findViewById(R.id.tv_file_name);
        tvContrastValue = (TextView) findViewById(R.id.tv_contrast_value);
        tvEnhanceBackgroundValue = (TextView) findViewById(R.id.tv_enhance_white_value);
        tvEnhanceBorderValue = (TextView) findViewById(R.id.tv_enhance_white_border_value);
        tvFilterName = (TextView) findViewById(R.id.tv_filter_name);
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_layout);
        llBottomBar = findViewById(R.id.llBottomBar);
        buttomBar = findViewById(R.id.layoutBottomBar);
        buttomBeautyBar = findViewById(R.id.layoutBottomBeautyBar);
        llBottomBeautyBar = findViewById(R.id.llBottomBeautyBar);
        buttomBarColor = findViewById(R.id.ll_choose_color);
        filterBorderOriginal = findViewById(R.id.iv_filter_border_original);
        filterBorderMagic = findViewById(R.id.iv_filter_border_magic);
        filterBorderGray = findViewById(R.id.iv_filter_border_gray);
        filterBorderWB = findViewById(R.id.iv_filter_border_wb);
        filterBorderRemoveShadow = findViewById(R.id.iv_filter_border_remove_shadow);
        filterBorderBrightneing = findViewById(R.id.iv_filter_border_Brightening);
        radioButtonA4Size = (RadioButton) findViewById(R.id.radioButtonA4Size);
        mSeek_contrast = (SeekBar) findViewById(R.id.seek_contrast);
        mSeek_enhanceBackground_White = (SeekBar) findViewById(R.id.seek_enhance_white);
        mSeek_enhanceBorder_White = (SeekBar) findViewById(R.id.seek_enhance_border_white);
        // Both bottom panels start hidden and only appear through the pop-in animation in
        // enableOrDisable*Bar.
        buttomBar.setVisibility(View.GONE);
        buttomBeautyBar.setVisibility(View.GONE);
        // The default document name comes from the current timestamp and is shown until the user
        // edits it.
        fileName = FileUtils.createDocFileNameByTimestamp();
        tvFileName.setText(fileName);

        // Crop type 1.012F hides both the watermark entry and the save-size choice; every other
        // type shows them.
        findViewById(R.id.ll_water_mark).setVisibility(mCurrentCropType == 1.012F ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_save_size_layout).setVisibility(mCurrentCropType != 1.012F ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the border slider and its label only for the five listed crop types; any other type
     * hides them.
     */
    private void initBeautyFunction() {
        if ((mCurrentCropType == 1.04F) ||
                (mCurrentCropType == 1.03F) ||
                (mCurrentCropType == 1.012F) ||
                (mCurrentCropType == 1.01F)
                || (mCurrentCropType == 1.02F)){
            findViewById(R.id.tv_enhance_border_name).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_enhance_border).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.tv_enhance_border_name).setVisibility(View.GONE);
            findViewById(R.id.rl_enhance_border).setVisibility(View.GONE);
        }
    }

    private String fileName;
    private TextView tvFileName;
    private TextView tvFilterName;
    private View llBottomBar;
    private View llBottomBeautyBar;

    /**
     * These values are also written to preferences by setLocalSavedFilter, so changing a number
     * changes what is stored.
     */
    protected static final int FILTER_TYPE_ORIGINAL = 0;//原始
    protected static final int FILTER_TYPE_GRAY = 1;//灰度
    protected static final int FILTER_TYPE_BLACK_WHITE = 2;//黑白
    protected static final int FILTER_TYPE_MAGIC = 3;//魔法
    protected static final int FILTER_TYPE_ERASE_SHADOW = 4;//消除阴影
    protected static final int FILTER_TYPE_BRIGHTENING = 5;//增亮
    /**
     * Preference keys shared by setLocalSavedFilter, initData and the saveBeauty*ValueToLocalSP
     * methods.
     */
    private static final String FILTER_DEFAULT_VALUE = "DEFAULT_FILTER_VALUE";
    private static final String IS_A4_SIZE_AS_DEFAULT = "IS_A4_SIZE_AS_DEFAULT";
    private static final String DEFAULT_BEAUTY_VALUE_BORDER = "DEFAULT_BEAUTY_VALUE_BORDER";
    private static final String DEFAULT_BEAUTY_VALUE_BACKGROUND = "DEFAULT_BEAUTY_VALUE_BACKGROUND";
    private static final String DEFAULT_BEAUTY_VALUE_CONTRACT = "DEFAULT_BEAUTY_VALUE_CONTRACT";

    /**
     * Stores the last filter the user tapped under FILTER_DEFAULT_VALUE.
     */
    private void setLocalSavedFilter(int filterValue) {
        SharedPreferencesUtil.putInt(this, FILTER_DEFAULT_VALUE, filterValue);
    }

    /**
     * Resets all three sliders to zero and rebuilds mBitmapBeautied through the full pipeline:
     * base copy, filter step, beautify, signature colour, then watermark. Used for the
     * black-and-white filter, after a re-crop or watermark change in that mode, and whenever a
     * signature colour is picked.
     */
    private void updateToBlackAndWhiteMode() {
        isBeautify = true;
        int defaultThresholdValue = 0;
        this.mAdaptiveThresholdC = defaultThresholdValue;
        // 0 / 100.0f gives 0, so the background strength is cleared rather than restored to the
        // 100 that resetBeautyStatus uses.
        mEnhanceBackground = defaultThresholdValue / 100.0f;
        mSeek_enhanceBackground_White.setProgress(defaultThresholdValue);
        tvEnhanceBackgroundValue.setText("" + defaultThresholdValue + "%");

        int defaultBorderValue = 0;
        this.mEnhanceBorder = defaultBorderValue;
        mSeek_enhanceBorder_White.setProgress(defaultBorderValue);
        tvEnhanceBorderValue.setText(defaultBorderValue + "%");

        float defaultContractValue = 0;
        // 0 / 150 + 1 gives a multiplier of exactly 1, meaning no contrast change; the label works
        // out to 0%.
        this.mEnhanceContrast = defaultContractValue/150f + 1;
        mSeek_contrast.setProgress((int) defaultContractValue);
        tvContrastValue.setText((int) (defaultContractValue/mSeek_contrast.getMax() * 100) + "%");

        // The previous beautified bitmap is released first because it is about to be replaced by a
        // new copy.
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        Bitmap bitmap;
        // With a signature colour set, the rebuild starts from the unfiltered original instead of
        // the filtered bitmap.
        if (mHandWriteTextColor != 0) {
            bitmap = BitmapUtils.copyBitmap(mBitmapOriginal);
        } else {
            bitmap = BitmapUtils.copyBitmap(mBitmapFiltred);
        }
        // Black-and-white thresholds the copy directly, other non-original filters go through the
        // blend in updateBeautyBitmapByBlackAndWhiteMode, and the original filter goes straight to
        // beautify.
        if (mFilterType == FILTER_TYPE_BLACK_WHITE) {
            // Loads this copy into OpenCVOperater's current gray mat immediately before the
            // threshold call reads from it.
            OpenCVOperater.setCurrentGrayMat(bitmap);
            Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(bitmap, mAdaptiveThresholdC);
            // The threshold returns a new bitmap, so the intermediate copy is recycled once it has
            // been replaced.
            BitmapUtils.recycleBitmap(bitmap);
            bitmap = tempBitmapBW;
        } else if (mFilterType != FILTER_TYPE_ORIGINAL) {
            Bitmap tempBitmap = updateBeautyBitmapByBlackAndWhiteMode(bitmap, mAdaptiveThresholdC_non_black);
            BitmapUtils.recycleBitmap(bitmap);
            bitmap = tempBitmap;
        }
        BitmapOperater.operationBeautify(bitmap, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
        //修改手写颜色
        if (mHandWriteTextColor != 0) {
            // The ARGB int is split into alpha, red, green and blue; for 0xFF3366CC that gives
            // 255, 51, 102 and 204. Alpha uses >>> because 0xFF000000 is negative as an int, and a
            // signed >> would yield -1 instead of 255.
            BitmapOperater.changeBitmapColorExceptWhite(bitmap, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0x00ff0000) >> 16, (mHandWriteTextColor & 0x0000ff00) >> 8, mHandWriteTextColor & 0x000000ff);
        }
        if (!TextUtils.isEmpty(mWaterMarkString)) {
            // The watermark is drawn last so the filter and colour steps never alter it.
            BitmapUtils.setWaterMark(bitmap, mWaterMarkString);
        }
        mIvPreview.setImageBitmap(bitmap);
        // Kept as the current result; saving, annotation and erasing all prefer this bitmap when
        // it is present.
        mBitmapBeautied = bitmap;
    }

    private boolean isTestPaperScanSuccess;

    /**
     * Returns a new bitmap owned by the caller and leaves recycling of the input to the caller,
     * which every call site does. For the five listed ratio values it returns an unmodified copy.
     */
    private Bitmap updateBeautyBitmapByBlackAndWhiteMode(Bitmap bitmap, int adaptiveThresholdC) {
        Bitmap outbitmap = BitmapUtils.copyBitmap(bitmap);
        // 证件类裁剪比例不做黑白美化
        if (mCurrentCropType != 0.704F && mCurrentCropType != 0.6345476F && mCurrentCropType != 0.63529414F
                && mCurrentCropType != 0.6360424F && mCurrentCropType != 0.70469797F) {
            OpenCVOperater.setCurrentGrayMat(bitmap);
            // A black-and-white mask is built from the input with the given threshold, and the
            // native call combines input and mask into outbitmap; the mask is then released.
            Bitmap blackWhite = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(bitmap, adaptiveThresholdC);
            BeautyOperater.jniBeautifyByWhiteBlackMode(bitmap, blackWhite, outbitmap);
            BitmapUtils.recycleBitmap(blackWhite);
        }
        return outbitmap;
    }

    /**
     * Sets up the save-size radio buttons. Crop type 1.01F shows them with the preference deciding
     * A4 or image size; the four listed types hide them and uncheck A4; every other type hides
     * them with A4 checked.
     */
    private void initData() {
        if (mCurrentCropType == 1.01F) {
            findViewById(R.id.ll_save_size_layout).setVisibility(View.VISIBLE);
            if (SharedPreferencesUtil.getBoolean(this, IS_A4_SIZE_AS_DEFAULT, false)) {
                ((RadioButton)findViewById(R.id.radioButtonImageSize)).setChecked(false);
                ((RadioButton)findViewById(R.id.radioButtonA4Size)).setChecked(true);
            } else {
                ((RadioButton)findViewById(R.id.radioButtonImageSize)).setChecked(true);
                ((RadioButton)findViewById(R.id.radioButtonA4Size)).setChecked(false);
            }
        }else if (mCurrentCropType == 1.04F || mCurrentCropType == 1.02F||mCurrentCropType == 1.012F ||mCurrentCropType == 1.03F){
            findViewById(R.id.ll_save_size_layout).setVisibility(View.GONE);
            ((RadioButton)findViewById(R.id.radioButtonA4Size)).setChecked(false);
        }else {
            findViewById(R.id.ll_save_size_layout).setVisibility(View.GONE);
            ((RadioButton)findViewById(R.id.radioButtonA4Size)).setChecked(true);
        }
    }

    /**
     * 加载bitmap
     * @param loadCallback
     */
    private void loadScannedBitmap(BitmapLoadCallback loadCallback) {
        // The preview and all three stage bitmaps are released before any of them is rebuilt.
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        // These two ratio values compose the front and back card images onto one A4 page, which is
        // why cropping then goes through the front/back chooser.
        if (mCurrentCropType == 0.63529414F || mCurrentCropType == 0.6345476F) {
            mBitmapOriginal = BitmapUtils.drawDoubleIDCardBitmapToA4(CropCacheUtil.getFrontCardBitmap(), CropCacheUtil.getBackCardBitmap(), mCurrentCropType);
            isSingleCard = false;
        } else {
            if (mCurrentCropType == 1.02F || mCurrentCropType == 1.04F
                || mCurrentCropType == 1.03F || mCurrentCropType == 1.012F ||
                    mCurrentCropType == 1.01F ) {
                // The cached image is copied and scaled. If scaleByExcelSize returned a different
                // bitmap, the copy is no longer needed and is recycled; if it returned the same
                // object, that object becomes the original.
                Bitmap toAdjustBitmap = BitmapUtils.copyBitmap(CropCacheUtil.getSingleCardBitmap());
                mBitmapOriginal = BitmapUtils.scaleByExcelSize(toAdjustBitmap);
                if (mBitmapOriginal != toAdjustBitmap) {
                    BitmapUtils.recycleBitmap(toAdjustBitmap);
                }
                isSingleCard = true;
            } else {
                // Any other ratio draws the single image onto an A4 page using the ratio.
                mBitmapOriginal = BitmapUtils.drawSingleBitmapToA4(CropCacheUtil.getSingleCardBitmap(), mCurrentCropType);
                isSingleCard = true;
            }
        }

        // Crop type 1.012F sends the base image to TestPaperHttpUtil and, on success, replaces the
        // original with the image in the reply.
        if (mCurrentCropType == 1.012F) {
            isTestPaperScanSuccess = false;
            // While the loading view is visible, showBackDialog does nothing, so the user cannot
            // leave mid-request through that dialog.
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            // Base64 encoding and starting the request both happen on a worker thread, keeping the
            // large bitmap work off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TestPaperHttpUtil.requestScanTestPaper(TestPaperHttpUtil.getBase64(mBitmapOriginal), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("TestPaper", "onFailure() = " + e.toString());
                            // The loading view and the setup callback both touch views, so they
                            // are posted back to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    handleLoadBitmapResult(loadCallback);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Stays null if the body cannot be read; parsing then fails inside the
                            // try below and the original is kept.
                            String body = null;
                            try {
                                body = response.body().string(); // 网络读取不能在主线程
                            } catch (IOException e) {
                                Log.d("TestPaper", "TestPaper API Exception = " + e.toString());
                            }
                            final String responseBody = body;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    Bitmap bitmap;
                                    try {
                                        // Gson returns null for a null string, so a missing body
                                        // ends in an exception that the catch absorbs, leaving
                                        // mBitmapOriginal unchanged.
                                        AliTestPaperResult result = new Gson().fromJson(responseBody, AliTestPaperResult.class);
                                        Log.d("TestPaper", "responseData.getCode() = " + result.getCode());
                                        // A code of 0 counts as success: the media_id field is
                                        // Base64-decoded into an image that replaces the original,
                                        // and the old original is recycled.
                                        if (result.getCode() == 0) {
                                            byte[] decodedByte = Base64.decode(result.getData().getMedia_id(), Base64.DEFAULT);
                                            bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                                            BitmapUtils.recycleBitmap(mBitmapOriginal);
                                            mBitmapOriginal = bitmap;
                                            isTestPaperScanSuccess = true;
                                        }
                                    } catch (Exception e) {
                                        Log.d("TestPaper", "TestPaper API Exception = " + e.toString());
                                    }
                                    // Runs whether or not the reply could be used, so the screen
                                    // always finishes its setup.
                                    handleLoadBitmapResult(loadCallback);
                                }
                            });
                        }
                    });
                }
            }).start();

        } else {
            // Every other crop type has its bitmap ready at once and continues synchronously.
            handleLoadBitmapResult(loadCallback);
        }
    }

    /**
     * Completes a load: the filtered stage starts as a plain copy of the original, the OpenCV gray
     * mat is loaded from the original, and then the caller's callback runs.
     */
    private void handleLoadBitmapResult(BitmapLoadCallback loadCallback) {
        mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
        OpenCVOperater.setCurrentGrayMat(mBitmapOriginal);
        if(mBitmapOriginal != null) {
            // Integer division floors the size; a 1920x1080 ARGB_8888 bitmap is 8,294,400 bytes
            // and is logged as 7M.
            Log.d("SSQQLL-->", "图片大小" + mBitmapOriginal.getByteCount() / 1024 / 1024 + "M" + " 宽：" + mBitmapOriginal.getWidth() +"高：" + mBitmapOriginal.getHeight());
        }
        if(loadCallback != null) {
            loadCallback.onLoadBitmapFinish();
        }
    }

    /**
     * 监听器
     */
    private void initListener() {
        llBottomBeautyBar.setOnClickListener(this);
        mIvBackButton.setOnClickListener(this);
        findViewById(R.id.rl_crop_layout).setOnClickListener(this);
        findViewById(R.id.btn_crop_front).setOnClickListener(this);
        findViewById(R.id.btn_crop_back).setOnClickListener(this);
        findViewById(R.id.iv_crop_back).setOnClickListener(this);
        findViewById(R.id.iv_crop_finish).setOnClickListener(this);
        findViewById(R.id.layoutBottomBar).setOnClickListener(this);
        findViewById(R.id.layoutBottomBeautyBar).setOnClickListener(this);
        findViewById(R.id.iv_filter).setOnClickListener(this);
        findViewById(R.id.iv_beauty).setOnClickListener(this);
        findViewById(R.id.iv_annotation).setOnClickListener(this);
        findViewById(R.id.iv_eraser).setOnClickListener(this);
        findViewById(R.id.iv_crop).setOnClickListener(this);
        findViewById(R.id.iv_watermark).setOnClickListener(this);
        findViewById(R.id.ll_edit_file_name).setOnClickListener(this);
        findViewById(R.id.tv_finish).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.ll_guide_beauty_view).setOnClickListener(this);
        findViewById(R.id.bottomFilterOriginal).setOnClickListener(this);
        findViewById(R.id.bottomFilterMagic).setOnClickListener(this);
        findViewById(R.id.bottomFilterGray).setOnClickListener(this);
        findViewById(R.id.bottomFilterWB).setOnClickListener(this);
        findViewById(R.id.bottomFilterRemoveShadow).setOnClickListener(this);
        findViewById(R.id.bottomFilterBrightening).setOnClickListener(this);
        // Each swatch passes its colour resource to updateSignatureColor, which stores the colour
        // and rebuilds the preview.
        findViewById(R.id.signature_color_001).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature001));
            }
        });
        findViewById(R.id.signature_color_002).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature002));
            }
        });
        findViewById(R.id.signature_color_003).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature003));
            }
        });
        findViewById(R.id.signature_color_004).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature004));
            }
        });
        findViewById(R.id.signature_color_005).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature005));
            }
        });
        findViewById(R.id.signature_color_006).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature006));
            }
        });
        findViewById(R.id.signature_color_007).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature007));
            }
        });
        findViewById(R.id.signature_color_008).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature008));
            }
        });
        findViewById(R.id.signature_color_009).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature009));
            }
        });
        findViewById(R.id.signature_color_010).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature010));
            }
        });
        findViewById(R.id.signature_color_011).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature011));
            }
        });
        findViewById(R.id.signature_color_012).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature012));
            }
        });
        // Contrast slider. Every change rebuilds mBitmapBeautied from a fresh base copy, applies
        // the filter step, then beautify with the new multiplier, the signature colour and the
        // watermark.
        mSeek_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is updated before the guards, so it tracks the slider even when no
                // image rebuild happens.
                tvContrastValue.setText((int) ((float) progress/mSeek_contrast.getMax() * 100) + "%");
                // Ignored while the beauty panel is hidden; this also covers setProgress calls
                // from resetBeautyStatus or updateToBlackAndWhiteMode made while the panel is
                // closed.
                if (buttomBeautyBar.getVisibility()==View.GONE){
                    return;
                }
                // Skips the rebuild if a reload has recycled the source bitmaps or they are not
                // yet set.
                if (mBitmapOriginal==null || mBitmapOriginal.isRecycled()){
                    return;
                }
                if (mBitmapFiltred==null || mBitmapFiltred.isRecycled()){
                    return;
                }
                isBeautify = true;
                // The old result is discarded and a new copy taken each time, so moving the slider
                // back and forth never stacks the effect.
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mHandWriteTextColor != 0) {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                // Saved only for certain crop types in black-and-white mode, as
                // saveBeautyContractValueToLocalSP checks.
                saveBeautyContractValueToLocalSP(progress);
                if (mFilterType == FILTER_TYPE_BLACK_WHITE) {
                    Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied, mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = tempBitmapBW;
                } else if (mFilterType != FILTER_TYPE_ORIGINAL) {
                    Bitmap bitmap = updateBeautyBitmapByBlackAndWhiteMode(mBitmapBeautied, mAdaptiveThresholdC_non_black);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = bitmap;
                }
                // A progress equal to half the slider's max gives 1.5, and the label shows 50%.
                mEnhanceContrast = (float) progress / mSeek_contrast.getMax() + 1;
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                if (mHandWriteTextColor != 0) {
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0x00ff0000) >> 16, (mHandWriteTextColor & 0x0000ff00) >> 8, mHandWriteTextColor & 0x000000ff);
                }
                if (!TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);
            }
        });
        // Background slider. What it controls depends on the filter: the black-and-white
        // threshold, the beautify background strength for the original filter, or the blend
        // threshold for the other filters.
        mSeek_enhanceBackground_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEnhanceBackgroundValue.setText(progress + "%");
                if (buttomBeautyBar.getVisibility()==View.GONE){
                    return;
                }
                if (mBitmapOriginal==null || mBitmapOriginal.isRecycled()){
                    return;
                }
                if (mBitmapFiltred==null || mBitmapFiltred.isRecycled()){
                    return;
                }
                isBeautify = true;
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mHandWriteTextColor != 0) {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyBackgroundValueToLocalSP(progress);
                if ((mFilterType) == FILTER_TYPE_BLACK_WHITE) {
                    // Integer division, so progress 45 gives a threshold of 15; mEnhanceBackground
                    // is left untouched in this mode.
                    mAdaptiveThresholdC = progress / 3;
                    Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied, mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = tempBitmapBW;
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                }else if (FILTER_TYPE_ORIGINAL == mFilterType){
                    // Only here does the slider set the background strength, as a 0 to 1 fraction;
                    // half of max gives 0.5.
                    mEnhanceBackground = (float) progress / mSeek_enhanceBackground_White.getMax();
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                } else {
                    // Non-black filters reuse the blend path, driven by the separate non-black
                    // threshold.
                    mAdaptiveThresholdC_non_black = progress / 3;
                    Bitmap bitmap = updateBeautyBitmapByBlackAndWhiteMode(mBitmapBeautied, mAdaptiveThresholdC_non_black);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = bitmap;
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                }
                if (mHandWriteTextColor != 0) {
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0x00ff0000) >> 16, (mHandWriteTextColor & 0x0000ff00) >> 8, mHandWriteTextColor & 0x000000ff);
                }
                if (!TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);
            }
        });
        // Border slider. It rebuilds the same way as the contrast slider, storing the progress as
        // the border value just before beautify.
        mSeek_enhanceBorder_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEnhanceBorderValue.setText(progress + "%");
                if (buttomBeautyBar.getVisibility()==View.GONE){
                    return;
                }
                if (mBitmapOriginal==null || mBitmapOriginal.isRecycled()){
                    return;
                }
                if (mBitmapFiltred==null || mBitmapFiltred.isRecycled()){
                    return;
                }
                isBeautify = true;
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mHandWriteTextColor != 0) {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyBorderValueToLocalSP(progress);
                if (mFilterType == FILTER_TYPE_BLACK_WHITE) {
                    Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied, mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = tempBitmapBW;
                } else if (mFilterType != FILTER_TYPE_ORIGINAL) {
                    Bitmap bitmap = updateBeautyBitmapByBlackAndWhiteMode(mBitmapBeautied, mAdaptiveThresholdC_non_black);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = bitmap;
                }
                // Set after the filter step and before beautify, so the new border is what
                // beautify uses on this pass.
                mEnhanceBorder = progress;
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                if (mHandWriteTextColor != 0) {
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0x00ff0000) >> 16, (mHandWriteTextColor & 0x0000ff00) >> 8, mHandWriteTextColor & 0x000000ff);
                }
                if (!TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);
            }
        });
    }

    /**
     * 保存美颜：边缘
     * 参数 progress
     */
    private void saveBeautyBorderValueToLocalSP(int progress) {
        if ((mCurrentCropType == 1.04F) ||
                (mCurrentCropType == 1.01F) ||
                (mCurrentCropType == 1.02F)
                || (mCurrentCropType == 1.03F)){
            if (mFilterType == FILTER_TYPE_BLACK_WHITE){
                SharedPreferencesUtil.putInt(this, DEFAULT_BEAUTY_VALUE_BORDER, progress);
            }
        }
    }

    /**
     * 保存美颜：背景
     * 参数 progress
     */
    private void saveBeautyBackgroundValueToLocalSP(int progress) {
        if ((mCurrentCropType == 1.04F) ||
                (mCurrentCropType == 1.01F) ||
                (mCurrentCropType == 1.02F)
                || (mCurrentCropType == 1.03F)){
            if (mFilterType == FILTER_TYPE_BLACK_WHITE){
                SharedPreferencesUtil.putInt(this, DEFAULT_BEAUTY_VALUE_BACKGROUND, progress);
            }
        }
    }

    /**
     * 保存美颜： 对比度
     * 参数 progress
     */
    private void saveBeautyContractValueToLocalSP(int progress) {
        if ((mCurrentCropType == 1.04F) ||
                (mCurrentCropType == 1.01F) ||
                (mCurrentCropType == 1.02F)
                || (mCurrentCropType == 1.03F)){
            if (mFilterType == FILTER_TYPE_BLACK_WHITE){
                SharedPreferencesUtil.putInt(this, DEFAULT_BEAUTY_VALUE_CONTRACT, progress);
            }
        }
    }

    /**
     * 设置签名颜色
     * @param colorSignature
     */
    private void updateSignatureColor(int colorSignature) {
        // Ignored until a base image has been loaded.
        if (mBitmapOriginal == null) {
            return;
        }
        mHandWriteTextColor = colorSignature;
        updateToBlackAndWhiteMode();
    }

    /**
     * 初始化扫描文件
     * @param isResetWatermark
     */
    private void initScannedData(boolean isResetWatermark) {
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        // mFilterType is reset to original first because setFilterBitmap returns early when asked
        // for the filter already active, which would skip the reapply.
        int tempFilterType = mFilterType;
        mFilterType = FILTER_TYPE_ORIGINAL;
        if (tempFilterType != FILTER_TYPE_ORIGINAL) {
            this.setFilterBitmap(tempFilterType, true);
        } else {
            mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
            if (mHandWriteTextColor != 0) {
                // With a signature colour, the beautify pass here uses contrast 1, and the
                // recolouring is baked into the filtered stage itself.
                if (isBeautify) {
                    BitmapOperater.operationBeautify(mBitmapFiltred, mEnhanceBorder, mEnhanceBackground, 1);
                }
                BitmapOperater.changeBitmapColorExceptWhite(mBitmapFiltred, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0x00ff0000) >> 16, (mHandWriteTextColor & 0x0000ff00) >> 8, mHandWriteTextColor & 0x000000ff);
            }
            // The beautified stage is a separate copy, so full beautify and the watermark never
            // change mBitmapFiltred.
            mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
            if (isBeautify) {
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
            }
            // During first setup the watermark is not drawn; after a re-crop or watermark change
            // it is.
            if (isResetWatermark && !TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        }
    }

    /**
     * 弹出或隐藏美颜布局
     * @param isEnableShowBeauty
     */
    private void enableOrDisableBeautyBar(boolean isEnableShowBeauty) {
        // Asking for the current state does nothing; this guard also stops the two enableOrDisable
        // methods from calling each other endlessly.
        if (isShowBeauty == isEnableShowBeauty) {
            return;
        }
        if (isEnableShowBeauty) {
            // Opening the slider panel closes the filter panel first.
            enableOrDisableFilterBar(false);
        }
        if (isEnableShowBeauty) {
            // Crop type 1.02F uses the colour panel in place of the filter bar, so that is the one
            // hidden.
            if(mCurrentCropType == 1.02F) {
                if (buttomBarColor.getVisibility() == View.VISIBLE) {
                    AnimationUtil.animationHideBottom(buttomBarColor, new AnimationUtil.onAnimationEndListener() {
                        @Override
                        public void onFinish() {
                            buttomBarColor.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                if (buttomBar.getVisibility() == View.VISIBLE) {
                    // The inner llBottomBar is animated, while the outer buttomBar is set GONE
                    // only once the animation ends.
                    AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                        @Override
                        public void onFinish() {
                            buttomBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // The container must be visible before the pop-in animation starts, or nothing would
            // appear.
            buttomBeautyBar.setVisibility(View.VISIBLE);
            AnimationUtil.animationShowPopBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                }
            });
        } else {
            AnimationUtil.animationHideBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                    buttomBeautyBar.setVisibility(View.GONE);
                }
            });
        }
        // Because of the guard above, flipping the flag always leaves it equal to the requested
        // state.
        isShowBeauty = !isShowBeauty;
    }

    /**
     * 弹出或隐藏滤镜布局
     * @param isEnableShowFilter
     */
    private void enableOrDisableFilterBar(boolean isEnableShowFilter) {
        if (isShowFilter == isEnableShowFilter) {
            return;
        }
        if (isEnableShowFilter) {
            enableOrDisableBeautyBar(false);
        }
        if (isEnableShowFilter) {
            // Hides the slider layout if it is still visible, setting its container GONE once the
            // animation ends.
            if (llBottomBeautyBar.getVisibility() == View.VISIBLE) {
                AnimationUtil.animationHideBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBeautyBar.setVisibility(View.GONE);
                    }
                });
            }
            if(mCurrentCropType == 1.02F){
                buttomBarColor.setVisibility(View.VISIBLE);
                AnimationUtil.animationShowPopBottom(buttomBarColor, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                    }
                });
            } else {
                buttomBar.setVisibility(View.VISIBLE);
                AnimationUtil.animationShowPopBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                    }
                });
            }
        } else {
            if(mCurrentCropType == 1.02F) {
                AnimationUtil.animationHideBottom(buttomBarColor, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBarColor.setVisibility(View.GONE);
                    }
                });
            } else {
                AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBar.setVisibility(View.GONE);
                    }
                });
            }
        }
        isShowFilter = !isShowFilter;
    }

    // =====================================================================================================
    //                                              生命周期
    // =====================================================================================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native OpenCV state loaded through setCurrentGrayMat.
        OpenCVOperater.clear();
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        // Also releases the source image cached by onCreate, and clears the annotation singleton
        // so the next editing session starts with no strokes.
        CropCacheUtil.recycleSingleCardBitmap();
        BitmapAnnotationUtil.instance().clearAll();
        // Open dialogs are dismissed so they are not left attached to a destroyed activity's
        // window.
        if (mWatermarkDialog != null && mWatermarkDialog
                .isShowing()) {
            mWatermarkDialog.dismiss();
        }
        if (mFileNameEditDialog != null && mFileNameEditDialog
                .isShowing()) {
            mFileNameEditDialog.dismiss();
        }
    }

    /**
     * 保存文件
     */
    private void saveBitmapToLocal() {
        Bitmap bitmapToSave;
        // Prefers the most processed stage that still exists: beautified, then filtered, then
        // original.
        if (mBitmapBeautied != null && !mBitmapBeautied.isRecycled()) {
            // A copy is taken so drawing the stroke layers never changes the bitmaps used by the
            // preview.
            bitmapToSave = BitmapUtils.copyBitmap(mBitmapBeautied);
        } else if (mBitmapFiltred != null && !mBitmapFiltred.isRecycled()) {
            bitmapToSave = BitmapUtils.copyBitmap(mBitmapFiltred);
        } else {
            bitmapToSave = BitmapUtils.copyBitmap(mBitmapOriginal);
        }

        if (bitmapToSave != null && !bitmapToSave.isRecycled()) {
            // The eraser layer is drawn first and the annotation layer on top, the same order
            // doAnnotation uses when it bakes the eraser in.
            Bitmap bitmapEraser = BitmapAnnotationUtil.instance().getBitmapEraser();
            if (bitmapEraser != null && !bitmapEraser.isRecycled()) {
                Canvas canvas = new Canvas(bitmapToSave);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                // Source and destination rectangles are the same size at the origin, so the layer
                // is drawn one to one with no scaling.
                canvas.drawBitmap(bitmapEraser, new Rect(0,0,bitmapEraser.getWidth(),bitmapEraser.getHeight()), new Rect(0,0,bitmapEraser.getWidth(),bitmapEraser.getHeight()),paint);
            }

            Bitmap bitmapAnnotation = BitmapAnnotationUtil.instance().getBitmapAnnotation();
            if (bitmapAnnotation != null && !bitmapAnnotation.isRecycled()) {
                Canvas canvas = new Canvas(bitmapToSave);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.drawBitmap(bitmapAnnotation, new Rect(0,0,bitmapAnnotation.getWidth(),bitmapAnnotation.getHeight()), new Rect(0,0,bitmapAnnotation.getWidth(),bitmapAnnotation.getHeight()),paint);
            }

            Bitmap finalBitmap = null;

            // For crop type 1.01F the checked radio chooses between placing the image on an A4
            // page and scaling it to A4 width.
            if (mCurrentCropType == 1.01F) {
                if(radioButtonA4Size.isChecked()) {
                    finalBitmap = BitmapUtils.drawScanedBitmapToA4(bitmapToSave);
                }else {
                    finalBitmap = BitmapUtils.adjustBitmapA4Width(bitmapToSave);
                }
            }
            // The intermediate copy is recycled unless the A4 helper returned that same object.
            if (finalBitmap != bitmapToSave) {
                BitmapUtils.recycleBitmap(bitmapToSave);
            }
            CropCacheUtil.setBitmapReEdit(finalBitmap);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCropLayout.getVisibility() == View.VISIBLE) {
            mCropLayout.setVisibility(View.GONE);
        } else {
            showBackDialog();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back:
                showBackDialog();
                break;
            case R.id.iv_filter:
                // The filter and slider buttons toggle their panel; the enableOrDisable methods
                // close the other one.
                enableOrDisableFilterBar(!isShowFilter);
                break;
            case R.id.iv_beauty:
                enableOrDisableBeautyBar(!isShowBeauty);
                break;
            case R.id.iv_annotation:
                // Both panels are closed before any full-screen step such as annotating, erasing,
                // cropping or watermarking.
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                doStartAnnotation();
                break;
            case R.id.iv_eraser:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                doStartEraser();
                break;
            case R.id.iv_crop:
                enableOrDisableBeautyBar(false);
                enableOrDisableFilterBar(false);
                // A single image goes straight to CropActivity with type 1; the front/back layout
                // opens the chooser so the user picks which side to re-crop.
                if(isSingleCard) {
                    goToCropPage(mJpegFilePath, 1);
                } else {
                    showImageCropView();
                }
                break;
            case R.id.iv_watermark:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                showWatermarkDialog();
                break;
            case R.id.tv_finish:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                // The loading view covers the save and also blocks the back dialog until the
                // activity finishes.
                loadingView.show(getResources().getString(R.string.loading_saving));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmapToLocal();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                Intent intent = new Intent();
                                // The result intent carries no data; the edited image is passed
                                // through CropCacheUtil instead.
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                }).start();
                break;
            case R.id.tv_confirm:
                // Hides the guide and records that it has been shown.
                findViewById(R.id.ll_guide_beauty_view).setVisibility(View.GONE);
                SharedPreferencesUtil.putBoolean(this, "IS_SHOWED_DOC_SCAN_GUIDE", true);
                break;
            case R.id.btn_crop_back:
                // The back side is re-cropped with type 3 and the front side with type 2.
                goToCropPage(mJpegFilePath, 3);
                break;
            case R.id.btn_crop_front:
                goToCropPage(mJpegFilePath, 2);
                break;
            case R.id.iv_crop_back:
                hideImageCropView();
                break;
            case R.id.iv_crop_finish:
                hideImageCropView();
                break;
            // Tapping the panel's background closes that panel.
            case R.id.layoutBottomBar:
                enableOrDisableFilterBar(false);
                break;
            case R.id.layoutBottomBeautyBar:
                enableOrDisableBeautyBar(false);
                break;
            case R.id.bottomFilterGray:
                setLocalSavedFilter(FILTER_TYPE_GRAY);
                setFilterBitmap(FILTER_TYPE_GRAY, false);
                break;
            case R.id.bottomFilterOriginal:
                setLocalSavedFilter(FILTER_TYPE_ORIGINAL);
                setFilterBitmap(FILTER_TYPE_ORIGINAL, false);
                break;
            case R.id.bottomFilterWB:
                // Black-and-white first builds the filtered stage and then resets the sliders and
                // rebuilds through the threshold path; that second step runs even when the filter
                // was already active.
                setLocalSavedFilter(FILTER_TYPE_BLACK_WHITE);
                setFilterBitmap(FILTER_TYPE_BLACK_WHITE, false);
                updateToBlackAndWhiteMode();
                break;
            case R.id.bottomFilterMagic:
                setLocalSavedFilter(FILTER_TYPE_MAGIC);
                setFilterBitmap(FILTER_TYPE_MAGIC, false);
                break;
            case R.id.bottomFilterRemoveShadow:
                setLocalSavedFilter(FILTER_TYPE_ERASE_SHADOW);
                setFilterBitmap(FILTER_TYPE_ERASE_SHADOW, false);
                break;
            case R.id.bottomFilterBrightening:
                setLocalSavedFilter(FILTER_TYPE_BRIGHTENING);
                setFilterBitmap(FILTER_TYPE_BRIGHTENING, false);
                break;
        }
    }

    /**
     * Shared by the annotation and eraser launches, so onActivityResult handles both the same way.
     */
    private static final int REQ_CODE_ANNOTATION = 233;

    /**
     * Starts DoodleActivity in annotation mode on a copy of the current image with the eraser
     * layer baked in, so new strokes are drawn over the erased result.
     */
    private void doStartAnnotation() {
        Bitmap bitmapAnnotation;
        if (mBitmapBeautied!=null && !mBitmapBeautied.isRecycled()){//当前有已经美颜过的图
            bitmapAnnotation = mBitmapBeautied;
        } else if (mBitmapFiltred!=null && !mBitmapFiltred.isRecycled()){
            bitmapAnnotation = mBitmapFiltred;
        } else {
            bitmapAnnotation = mBitmapOriginal;
        }
        if (bitmapAnnotation ==null || bitmapAnnotation.isRecycled()) {
            return;
        }
        // The mode flag is set on the singleton before the doodle screen starts.
        BitmapAnnotationUtil.instance().setEraserMode(false);

        // A copy is handed over so the doodle base never shares pixels with the live stage
        // bitmaps.
        bitmapAnnotation = BitmapUtils.copyBitmap(bitmapAnnotation);

        Bitmap bitmapEraser = BitmapAnnotationUtil.instance().getBitmapEraser();
        if (bitmapEraser != null && !bitmapEraser.isRecycled()) {
            Canvas canvas = new Canvas(bitmapAnnotation);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmapEraser, new Rect(0,0,bitmapEraser.getWidth(),bitmapEraser.getHeight()), new Rect(0,0,bitmapEraser.getWidth(),bitmapEraser.getHeight()),paint);
        }

        // The prepared copy becomes the singleton's undrawn base for the doodle screen.
        BitmapAnnotationUtil.instance().setBitmapUndraw(bitmapAnnotation);
        DoodleParams params = new DoodleParams();
        params.mIsFullScreen = true; //是否全屏
        params.mPaintUnitSize = 5;    //画笔尺寸
        params.mPaintColor = Color.RED;    //画笔颜色
        params.mSupportScaleItem = true;//是否添加手势处理
        DoodleActivity.startActivityForResult(this, params, REQ_CODE_ANNOTATION);
    }

    /**
     * Starts DoodleActivity in eraser mode with a white pen. Unlike annotation, the base copy does
     * not include the existing eraser layer.
     */
    private void doStartEraser() {
        Bitmap bitmapEraser;
        if (mBitmapBeautied!=null && !mBitmapBeautied.isRecycled()){//当前有已经美颜过的图
            bitmapEraser = mBitmapBeautied;
        } else if (mBitmapFiltred!=null && !mBitmapFiltred.isRecycled()){
            bitmapEraser = mBitmapFiltred;
        } else {
            bitmapEraser = mBitmapOriginal;
        }
        if (bitmapEraser ==null || bitmapEraser.isRecycled()) {
            return;
        }
        BitmapAnnotationUtil.instance().setEraserMode(true);

        bitmapEraser = BitmapUtils.copyBitmap(bitmapEraser);

        BitmapAnnotationUtil.instance().setBitmapUndraw(bitmapEraser);
        DoodleParams params = new DoodleParams();
        params.mIsFullScreen = true; //是否全屏
        params.mPaintUnitSize = 5;    //画笔尺寸
        params.mPaintColor = Color.WHITE;    //画笔颜色
        params.mSupportScaleItem = true;//是否添加手势处理
        DoodleActivity.startActivityForResult(this, params, REQ_CODE_ANNOTATION);
    }

    /**
     * 进入裁剪页
     * @param jpegFilePath
     * @param jpegType
     */
    private void goToCropPage(String jpegFilePath, int jpegType) {
        if (TextUtils.isEmpty(jpegFilePath)) {
            return;
        }
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("reCropJpegType", jpegType);
        intent.putExtra("reCropJpegPath", jpegFilePath);
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful re-crop, the base is reloaded from CropCacheUtil and the current
        // filter and watermark are reapplied.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                loadScannedBitmap(new BitmapLoadCallback() {
                    @Override
                    public void onLoadBitmapFinish() {
                        // isFilterSavedValueEnable returns false, so only the black-and-white
                        // filter takes the slider-reset path.
                        if ((mFilterType == FILTER_TYPE_BLACK_WHITE || isFilterSavedValueEnable())) {
                            updateToBlackAndWhiteMode();
                        } else {
                            initScannedData(true);
                        }
                    }
                });
            }
        }else if (requestCode == REQ_CODE_ANNOTATION) {
            // The result code is not checked here. Any existing stroke layers are shown in overlay
            // image views above the preview, leaving the stage bitmaps untouched until save.
            Bitmap bitmapAnnotation = BitmapAnnotationUtil.instance().getBitmapAnnotation();
            Bitmap bitmapEraser = BitmapAnnotationUtil.instance().getBitmapEraser();
            if (bitmapEraser != null && !bitmapEraser.isRecycled()){
                mIvPreviewEraser.setImageBitmap(bitmapEraser);
            }

            if (bitmapAnnotation != null && !bitmapAnnotation.isRecycled()){
                mIvPreviewAnnotation.setImageBitmap(bitmapAnnotation);
            }
        }
    }

    // =====================================================================================================
    //                                              辅助函数
    // =====================================================================================================
    private void hideImageCropView() {
        mCropLayout.setVisibility(View.GONE);
    }

    private void showImageCropView() {
        mCropLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 设置滤镜图片
     * @param filterType
     */
    private void setFilterBitmap(int filterType, boolean isResetWatermark) {
        // Returns early when no base image is loaded, or when the requested filter is already
        // active.
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
            return;
        }
        if (mFilterType == filterType) {
            return;
        }
        // The contrast row is hidden for black-and-white and shown for every other filter.
        if (filterType == FILTER_TYPE_BLACK_WHITE) {
            findViewById(R.id.tv_contract_title).setVisibility(View.GONE);
            findViewById(R.id.rl_contract_seekbar).setVisibility(View.GONE);
        } else{
            findViewById(R.id.tv_contract_title).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_contract_seekbar).setVisibility(View.VISIBLE);
        }

        mFilterType = filterType;

        filterBorderOriginal.setVisibility(mFilterType == FILTER_TYPE_ORIGINAL ? View.VISIBLE : View.GONE);
        filterBorderMagic.setVisibility(mFilterType == FILTER_TYPE_MAGIC ? View.VISIBLE : View.GONE);
        filterBorderGray.setVisibility(mFilterType == FILTER_TYPE_GRAY ? View.VISIBLE : View.GONE);
        filterBorderWB.setVisibility(mFilterType == FILTER_TYPE_BLACK_WHITE ? View.VISIBLE : View.GONE);
        filterBorderRemoveShadow.setVisibility(mFilterType == FILTER_TYPE_ERASE_SHADOW ? View.VISIBLE : View.GONE);
        filterBorderBrightneing.setVisibility(mFilterType == FILTER_TYPE_BRIGHTENING ? View.VISIBLE : View.GONE);

        // The preview and the old filtered stage are released before the new filtered bitmap is
        // made.
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);

        switch (filterType) {
            case FILTER_TYPE_BLACK_WHITE:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                break;
            case FILTER_TYPE_GRAY:
                mBitmapFiltred = ScanActivity.instance().getGrayBitmapByMatrix(mBitmapOriginal);
                break;
            case FILTER_TYPE_MAGIC:
                mBitmapFiltred = ScanActivity.instance().getMagicColorBitmap(mBitmapOriginal);
                break;
            case FILTER_TYPE_BRIGHTENING:
                mBitmapFiltred = ScanActivity.instance().getBrighteningBitmapByMatrix(mBitmapOriginal);
                break;
            case FILTER_TYPE_ERASE_SHADOW:
                // Erase-shadow uses the matrix filter only for the five listed ratio values; any
                // other ratio gets a plain copy here.
                if (mCurrentCropType == 0.704F ||
                        mCurrentCropType == 0.6345476F ||
                        mCurrentCropType == 0.63529414F ||
                        mCurrentCropType == 0.6360424F
                        || mCurrentCropType == 0.70469797F) {
                    mBitmapFiltred = ScanActivity.instance().getShadowBitmapByMatrix(mBitmapOriginal);
                }else {
                    mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                }
                break;
            case FILTER_TYPE_ORIGINAL:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                break;
            // An unrecognised value falls back to the original filter so mFilterType stays valid.
            default:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                mFilterType = FILTER_TYPE_ORIGINAL;
                break;
        }


        // This path is taken only from initScannedData(true) with beauty already applied; the
        // current slider values are kept and reapplied along with the watermark.
        if (isResetWatermark && isBeautify) {
            BitmapUtils.recycleBitmap(mBitmapBeautied);
            if (mFilterType == FILTER_TYPE_ORIGINAL) {
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
            }else {
                // Every non-original filter, black-and-white included, passes through the blend
                // here; for black-and-white, onClick then rebuilds again through
                // updateToBlackAndWhiteMode.
                mBitmapBeautied = updateBeautyBitmapByBlackAndWhiteMode(mBitmapFiltred, mAdaptiveThresholdC_non_black);
            }
            BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);

            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        }else{
            // Every other switch resets the sliders to zero before rebuilding.
            resetBeautyStatus();

            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mFilterType == FILTER_TYPE_ORIGINAL) {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }else {
                    mBitmapBeautied = updateBeautyBitmapByBlackAndWhiteMode(mBitmapFiltred, mAdaptiveThresholdC_non_black);
                }
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                mIvPreview.setImageBitmap(mBitmapBeautied);
            } else {
                // With no watermark, the original filter shows mBitmapFiltred directly and sets
                // mBitmapBeautied to null, so saving and annotation fall back to the filtered
                // stage.
                if (mFilterType != FILTER_TYPE_ORIGINAL) {
                    mBitmapBeautied = updateBeautyBitmapByBlackAndWhiteMode(mBitmapFiltred, mAdaptiveThresholdC_non_black);
                    mIvPreview.setImageBitmap(mBitmapBeautied);
                } else {
                    mIvPreview.setImageBitmap(mBitmapFiltred);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = null;
                }
            }
        }

    }

    /**
     * Resets slider values, positions and labels to zero without touching the preview.
     * mEnhanceBackground goes back to 100 even though its slider shows 0.
     */
    private void resetBeautyStatus() {
        isBeautify = false;

        mEnhanceContrast = 1;
        tvContrastValue.setText(0 + "%");
        mSeek_contrast.setProgress(0);

        mEnhanceBackground = 1.0f * 100;
        mSeek_enhanceBackground_White.setProgress(0);
        tvEnhanceBackgroundValue.setText("0%");

        mEnhanceBorder = 0;
        mSeek_enhanceBorder_White.setProgress(0);
        tvEnhanceBorderValue.setText("0%");
    }

    /**
     * The dialog and its listener are created once and reused on later opens.
     */
    private void showWatermarkDialog() {
        if (mWatermarkDialog == null) {
            mWatermarkDialog = new WatermarkDialog(this);
            mWatermarkDialog.setBtnClickLstener(new WatermarkDialog.OnClickListener() {
                @Override
                public void onConfirm(String content) {
                    // The confirmed text becomes the watermark and the preview is rebuilt at once
                    // so it appears.
                    mWaterMarkString = content;
                    if ((mFilterType == FILTER_TYPE_BLACK_WHITE || isFilterSavedValueEnable())) {
                        updateToBlackAndWhiteMode();
                    } else {
                        initScannedData(true);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
        mWatermarkDialog.show();
        mWatermarkDialog.showSoftKeyboard();
    }

    /**
     * Rebuilt on each call unless one is already showing, so repeated taps never stack two
     * dialogs.
     */
    private MtgUIDialog mDialog;
    private void showBackDialog() {
        // No dialog while a save or network request is running.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setTitle(getResources().getString(R.string.dialog_string_confirm_operation));
            mDialog.setShowMsg(getResources().getString(R.string.dialog_string_return_will_discard));
            mDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            mDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // Finishing without calling setResult leaves the result at its default,
                    // RESULT_CANCELED, and the edits are discarded.
                    finish();
                }
            });
            mDialog.setThridBtnText(null, null);
            mDialog.setCancelable(false);
            mDialog.show();
        }
    }

    /**
     * Returns false, so every caller's condition reduces to checking for the black-and-white
     * filter.
     */
    private boolean isFilterSavedValueEnable() {
        return false;
    }

    /**
     * Called on the UI thread once mBitmapOriginal and mBitmapFiltred are ready.
     */
    public interface BitmapLoadCallback {
        void onLoadBitmapFinish();
    }
}
