/*
 * Shows a freshly cropped scan and lets the user pick a filter, tune three beauty sliders, recolor
 * handwriting, add a watermark, and annotate or erase. It then saves the result as a PDF document,
 * optionally with a JPEG, and opens or shares it. The source image comes from CropCacheUtil; for
 * one crop type it is swapped for an image returned by the test-paper service. Three bitmaps are
 * kept: the cropped original, a filtered copy, and a beautified copy of that which the preview
 * shows. Most controls rebuild the beautified bitmap from the other two. The crop type read in
 * onCreate decides which filters, sliders, size options and PDF layouts apply.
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
import android.widget.Toast;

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
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.DocEditActivity;
import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.AliTestPaperResult;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.dialog.WatermarkDialog;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.TestPaperHttpUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 拍照后的结果页面，主要是图片的滤镜变换以及文件的重命名等功能
 */
public class CameraResultActivity extends Activity implements View.OnClickListener {

    /**
     * Used for both the annotation and the eraser launch, so onActivityResult cannot tell them
     * apart and simply refreshes both overlay views from BitmapAnnotationUtil.
     */
    private static final int REQ_CODE_ANNOTATION = 233;

    private TextView tvContrastValue;
    private TextView tvEnhanceBackgroundValue;
    private TextView tvEnhanceBorderValue;
    private TextView tvFilterName;
    private SeekBar mSeek_contrast;
    private SeekBar mSeek_enhanceBackground_White;
    private SeekBar mSeek_enhanceBorder_White;
    /**
     * Starting point of every rebuild when handwriting recolor is on. It is replaced when a
     * re-crop returns or the test-paper service succeeds, and is recycled in onDestroy.
     */
    private Bitmap mBitmapOriginal; // 原始剪裁过的图片
    /**
     * Built only by setFilterBitmap, initScannedData and handleLoadBitmapResult. For the
     * black-and-white filter it is a plain copy of the original; the thresholding happens later,
     * in the beauty pipeline.
     */
    private Bitmap mBitmapFiltred; // 原始图片经过滤镜（如黑白）过后的图片
    /**
     * May be null after choosing the original filter with no watermark. Saving, annotation and
     * erasing then fall back to the filtered bitmap, then to the original.
     */
    private Bitmap mBitmapBeautied; // 最终美化的图片，在滤镜图片基础上美化的
    private ImageView mIvPreview;
    /**
     * Overlay that only displays the annotation layer kept by BitmapAnnotationUtil; the layer is
     * merged into pixels only in saveBitmapToLocal.
     */
    private ImageView mIvPreviewAnnotation;
    /**
     * Overlay for the eraser layer; it is merged before the annotation layer at save time, so
     * annotation strokes end up on top.
     */
    private ImageView mIvPreviewEraser;
    private ImageView mIvBackButton;
    private View mCropLayout;
    private View filterBorderOriginal;
    private View filterBorderMagic;
    private View filterBorderGray;
    private View filterBorderWB;
    private View filterBorderRemoveShadow;
    private View filterBorderBrightneing;
    private MtgUIDialog mDialog;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButtonA4Size;
    private ScannerLoadingView loadingView;
    private View layoutShareView;
    private TextView tvFileName;
    private FileNameEditDialog mFileNameEditDialog;  //文件名字
    private WatermarkDialog mWatermarkDialog;    //水印
    private View llBottomBar;            //滤镜底部栏目
    private View buttomBar;              //滤镜
    private View buttomBarColor;         //批注底部栏目
    private View buttomBeautyBar;        //美化
    private View llBottomBeautyBar;      //美化底部栏目
    private ImageView iv_enable_default_beauty;
    private ImageView iv_enable_default_filter;

    /**
     * Applied as the last step of every rebuild, after thresholding and recoloring, so the mark
     * itself is not altered by them. Empty or null means no watermark.
     */
    private String mWaterMarkString; // 水印字符
    /**
     * Used as the base name for both the PDF and the temporary share JPEG; the rename dialog
     * replaces it.
     */
    private String fileName;         //文件名字
    /**
     * Every branch compares this against float literals with exact equality, so a value from
     * CropCacheUtil selects a branch only if it matches the literal bit for bit.
     */
    private float mCurrentCropType;  //剪裁的类型
    private int mFilterType = 0;  // 0:原图 1:灰度图 2:黑白图 3:魔法彩图 ....
    /**
     * Zero means no handwriting recolor. Any other value makes rebuilds start from the original
     * and recolor every non-white pixel. For example, 0xFF3366CC splits into alpha 255, red 51,
     * green 102 and blue 204; the alpha uses >>> so the sign bit does not spread into the result.
     */
    private int mHandWriteTextColor = 0x0; // 8位16进制数左边两位为透明度 右边六位为颜色值
    /**
     * Set to a third of the background slider, so a progress of 45 gives 15. It is used as the
     * adaptive threshold constant when the black-and-white filter is active.
     */
    private int mAdaptiveThresholdC = 0; // 美化数值, 黑白时
    /**
     * Same one-third rule, but used by updateBeautyBitmapByBlackAndWhiteMode for filters 1, 3, 4
     * and 5.
     */
    private int mAdaptiveThresholdC_non_black = 0; // 美化数值, 非黑白时
    private int mEnhanceBorder = 0;     // 美化数值，边框
    /**
     * resetBeautyStatus sets this to 100, while updateToBlackAndWhiteMode and the background
     * slider in filter 0 set it to a 0..1 fraction of the slider.
     */
    private float mEnhanceBackground = 100;   // 美化数值，背景
    private float mEnhanceContrast = 1.0f;    // 目前的对比度因子

    private int mShareTimes = 1;

    /**
     * Becomes true when any slider moves or the black-and-white pipeline runs. initScannedData and
     * setFilterBitmap with needBeautify reapply the beauty step only while it is set.
     */
    private boolean isBeautify;
    /**
     * Mirror of the filter bar's state. Only enableOrDisableFilterBar flips it, and it uses the
     * flag to ignore calls that ask for the current state.
     */
    private boolean isShowFilter;
    /**
     * Mirror of the beauty bar's state. Only enableOrDisableBeautyBar flips it.
     */
    private boolean isShowBeauty;
    /**
     * Set only when the test-paper service returned a replacement image; it makes
     * autoBeautification start that crop type on filter 0 instead of black-and-white.
     */
    private boolean isTestPaperScanSuccess;

    /**
     * Decides what the crop button does. A single image reopens CropActivity directly; the
     * two-card layout shows the front/back chooser panel first.
     */
    private boolean isSingleCard = false;

    // 当前正在编辑的doc
    private MyDocData currentEditDoc;

    private static final boolean AUTO_BEAUTIFICATION_IMAGE = true;  //自动美化开关

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_result);

        // Read before initView because initView already uses the crop type to hide the watermark
        // and size rows.
        mCurrentCropType = CropCacheUtil.getCurrentCropType();

        initView();
        // Loading may wait on a network request. Everything that needs the bitmaps therefore runs
        // in this callback on the UI thread, including attaching the click and slider listeners,
        // so the controls do nothing until the image is ready.
        loadScannedBitmap(new BitmapLoadCallback() {
            @Override
            public void onLoadBitmapFinish() {
                CameraResultActivity.this.initData();
                // At this point mFilterType is still 0, so this only copies the original into the
                // filtered and beautified bitmaps and shows it without a watermark.
                initScannedData(false);
                initListener();
                // Zeroes the sliders and factors before autoBeautification, which may load saved
                // slider values into them.
                resetBeautyStatus();
                CameraResultActivity.this.autoBeautification();
                CameraResultActivity.this.initBeautyFunction();
                CameraResultActivity.this.initShowFilterDefaultSetView();
                // The 1.02F crop type uses the color bar in place of the filter bar, so its label
                // reads as a color setting.
                tvFilterName.setText(mCurrentCropType == 1.02F ?
                        getResources().getString(R.string.string_color_setting) : getResources().getString(R.string.string_filter));
            }
        });
    }

    private void initView() {
        iv_enable_default_beauty = (ImageView) findViewById(R.id.iv_enable_default_beauty);
        iv_enable_default_filter = (ImageView) findViewById(R.id.iv_enable_default_filter);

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

        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        layoutShareView = findViewById(R.id.layoutShareView);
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

        // 滤镜的底部栏隐藏
        buttomBar.setVisibility(View.GONE);
        //美化的底部栏目
        buttomBeautyBar.setVisibility(View.GONE);
        // 默认的文件名，准备生成的文件
        fileName = FileUtils.createDocFileNameByTimestamp();
        tvFileName.setText(fileName);

        // 试卷识别时隐藏水印
        findViewById(R.id.ll_water_mark).setVisibility(mCurrentCropType == 1.012F ? View.GONE : View.VISIBLE);
        // 试卷识别时隐藏尺寸
        findViewById(R.id.ll_save_size_layout).setVisibility(mCurrentCropType == 1.012F ? View.GONE : View.VISIBLE);
    }

    // 根据裁剪类型控制边框增强滑条是否显示
    private void initBeautyFunction() {
        // The border-enhance slider is offered for these five crop types only. For the others it
        // stays hidden, and mEnhanceBorder keeps its reset value of 0.
        if (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.03F
                || mCurrentCropType == 1.012F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.02F) {
            findViewById(R.id.tv_enhance_border_name).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_enhance_border).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_enhance_border_name).setVisibility(View.GONE);
            findViewById(R.id.rl_enhance_border).setVisibility(View.GONE);
        }
    }

    private void autoBeautification() {
        // Returns early when loading produced no usable bitmap, so none of the automatic filter
        // state is applied.
        if (mBitmapOriginal == null
                || mBitmapOriginal.isRecycled()
                || mBitmapFiltred == null
                || mBitmapFiltred.isRecycled()) return;
        // Only these five crop types get an automatic filter. Others stay on the original image
        // with the sliders at zero.
        if (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.012F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.03F) {
            int cacheFilter;
            // 1.012F uses filter 0 if the service returned an image and 2 if not. 1.02F always
            // uses 2. The rest use the saved default filter when that option is enabled, or 2
            // otherwise.
            if (mCurrentCropType == 1.012F) {
                cacheFilter = isTestPaperScanSuccess ? 0 : 2;
            } else if (mCurrentCropType == 1.02F) {
                cacheFilter = 2;
            } else {
                cacheFilter = getLocalSavedFilter(2);
            }
            // 黑白，美化
            setFilterBitmap(cacheFilter, false);
            // Runs for whatever filter was chosen, including 0. Saved slider values are only read
            // when the filter ended up as 2, so other filters rebuild with background 0, border 0
            // and contrast 1.0.
            updateToBlackAndWhiteMode();
        }
        // The default-beauty toggle row appears only when saved slider values could apply, which
        // is black-and-white on the four listed crop types.
        findViewById(R.id.rl_enable_default_beauty).setVisibility(isFilterSavedValueEnable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the stored filter when the toggle is on, falling back to 2 if nothing was ever
     * stored; otherwise it returns the given default. As a side effect it sets the toggle's
     * checkbox icon to match the preference.
     */
    private int getLocalSavedFilter(int defaultFilter) {
        boolean enable = SharedPreferencesUtil.getBoolean(this, "ENABLE_USE_SAVE_DEFAULT_FILTER", false);
        int cb = enable ? SharedPreferencesUtil.getInt(this, "DEFAULT_FILTER_VALUE", 2) :
                defaultFilter;
        iv_enable_default_filter.setBackgroundResource(enable ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
        return cb;
    }

    /**
     * Every filter tap writes this, whatever the crop type or toggle state. The value is only read
     * back while ENABLE_USE_SAVE_DEFAULT_FILTER is true.
     */
    private void setLocalSavedFilter(int filterCbValue) {
        SharedPreferencesUtil.putInt(this, "DEFAULT_FILTER_VALUE", filterCbValue);
    }

    /**
     * For these three crop types the default-filter toggle is shown and the filter bar opens
     * automatically on entry; other types hide the toggle and start with both bars closed.
     */
    private void initShowFilterDefaultSetView() {
        if (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.03F) {
            findViewById(R.id.rl_enable_default_filter).setVisibility(View.VISIBLE);
            enableOrDisableFilterBar(true);
            return;
        }
        findViewById(R.id.rl_enable_default_filter).setVisibility(View.GONE);
    }

    // 检测裁减的默认美化滑条是否可用
    private boolean isFilterSavedValueEnable() {
        // This condition also gates the three save methods and the reading of saved values, so
        // stored slider values exist only for black-and-white on these four crop types.
        return (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.03F) && mFilterType == 2;
    }

    /**
     * Rebuilds the preview from scratch. It loads slider values (saved or zero), copies the
     * filtered or original bitmap, thresholds or blends it according to mFilterType, applies the
     * beauty step, the recolor and the watermark, then replaces mBitmapBeautied.
     */
    private void updateToBlackAndWhiteMode() {
        boolean enable = false;
        if (isFilterSavedValueEnable()) {
            // Saved values are used only when the crop type and filter condition holds and the
            // user has turned the toggle on; in every other case all three sliders go to 0.
            enable = SharedPreferencesUtil.getBoolean(this, "ENABLE_USE_SAVE_DEFAULT_BEAUTY", false);
        }
        iv_enable_default_beauty.setBackgroundResource(enable ?
                R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
        isBeautify = true;
        int cb_b = 0;
        if (enable) {
            cb_b = SharedPreferencesUtil.getInt(this, "DEFAULT_BEAUTY_VALUE_BACKGROUND", 0);
        }
        // Example: a saved background of 60 gives threshold constant 20, background factor 0.6,
        // slider 60 and the label 60%.
        mAdaptiveThresholdC = cb_b / 3;
        mEnhanceBackground = cb_b / 100.0f;
        mSeek_enhanceBackground_White.setProgress(cb_b);
        tvEnhanceBackgroundValue.setText(cb_b + "%");
        mEnhanceBorder = 0;
        if (enable) {
            mEnhanceBorder = SharedPreferencesUtil.getInt(this, "DEFAULT_BEAUTY_VALUE_BORDER", 0);
        }
        mSeek_enhanceBorder_White.setProgress(mEnhanceBorder);
        tvEnhanceBorderValue.setText(mEnhanceBorder + "%");
        if (enable) {
            // cb_b is reused for the contrast value. With the toggle off it stays 0, giving a
            // factor of 1.0.
            cb_b = SharedPreferencesUtil.getInt(this, "DEFAULT_BEAUTY_VALUE_CONTRACT", 0);
        }
        // Example: a saved contrast of 75 gives a factor of 1.5. The label is relative to the
        // slider's max, so with a max of 150 the same 75 reads 50%.
        mEnhanceContrast = 1 + cb_b / (150f);
        mSeek_contrast.setProgress(cb_b);
        tvContrastValue.setText((int) (cb_b / (float) mSeek_contrast.getMax() * 100f) + "%");

        // 释放
        BitmapUtils.recycleBitmap(mBitmapBeautied);

        // The old beautified bitmap has just been freed; the preview is pointed at the new one at
        // the end of this method.
        Bitmap bitmapTemp = null;
        // With a recolor active, the pipeline starts from the unfiltered original, so the recolor
        // is applied to fresh pixels rather than to an earlier result.
        if (mHandWriteTextColor != 0) {
            // 批注后的状态再次调节黑白
            bitmapTemp = BitmapUtils.copyBitmap(mBitmapOriginal);
        } else {
            bitmapTemp = BitmapUtils.copyBitmap(mBitmapFiltred);
        }
        if (mFilterType == 2) {  // 黑白
            // Refreshes the gray matrix that OpenCVOperater keeps from this bitmap before
            // thresholding. updateBeautyBitmapByBlackAndWhiteMode and handleLoadBitmapResult do
            // the same with their inputs.
            OpenCVOperater.setCurrentGrayMat(bitmapTemp); // 解码生成灰度矩阵
            Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(bitmapTemp,
                    mAdaptiveThresholdC);
            BitmapUtils.recycleBitmap(bitmapTemp);
            bitmapTemp = tempBitmapBW;
        } else if (mFilterType != 0) { // 非原图
            Bitmap tempBitmap = updateBeautyBitmapByBlackAndWhiteMode(bitmapTemp, mAdaptiveThresholdC_non_black);
            BitmapUtils.recycleBitmap(bitmapTemp);
            bitmapTemp = tempBitmap;
        }
        // Applied in place to bitmapTemp. The order is beauty, then recolor, then watermark, so
        // the watermark is never thresholded or recolored.
        BitmapOperater.operationBeautify(bitmapTemp, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
        // 批注
        if (mHandWriteTextColor != 0) {
            BitmapOperater.changeBitmapColorExceptWhite(bitmapTemp, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0xff0000) >> 16, (mHandWriteTextColor & 0xff00) >> 8, mHandWriteTextColor & 0xff);
        }
        // 显示水印
        if (!TextUtils.isEmpty(mWaterMarkString)) {
            BitmapUtils.setWaterMark(bitmapTemp, mWaterMarkString);
        }

        mIvPreview.setImageBitmap(bitmapTemp);
        mBitmapBeautied = bitmapTemp;
    }

    private Bitmap updateBeautyBitmapByBlackAndWhiteMode(Bitmap src, int adaptiveThresholdC) {
        // Returns a new bitmap and never frees src, so callers recycle their input themselves. For
        // the listed crop types the result is just this copy.
        Bitmap dest = BitmapUtils.copyBitmap(src);
        // 证件类裁剪类型不做处理，直接返回副本
        if (mCurrentCropType != 0.704F
                && mCurrentCropType != 0.6345476F
                && mCurrentCropType != 0.63529414F
                && mCurrentCropType != 0.6360424F
                && mCurrentCropType != 0.70469797F) {
            // Thresholds src with the given constant, then lets the native blend write the
            // combined result of src and the black-and-white image into dest. The temporary
            // black-and-white image is freed right away.
            OpenCVOperater.setCurrentGrayMat(src);
            Bitmap blackWhite = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(src, adaptiveThresholdC);
            BeautyOperater.jniBeautifyByWhiteBlackMode(src, blackWhite, dest);
            BitmapUtils.recycleBitmap(blackWhite);
        }
        return dest;
    }

    private void initData() {
        if (mCurrentCropType == 1.01F) {

            // For 1.01F the size row is shown and the A4 radio starts from the
            // IS_A4_SIZE_AS_DEFAULT preference; saveBitmapToLocal reads that radio only for this
            // crop type.
            findViewById(R.id.ll_save_size_layout).setVisibility(View.VISIBLE);
            boolean A4SizeAsDefault = SharedPreferencesUtil.getBoolean(this, "IS_A4_SIZE_AS_DEFAULT", false);
            if (A4SizeAsDefault) {
                ((RadioButton) findViewById(R.id.radioButtonImageSize)).setChecked(false);
                ((RadioButton) findViewById(R.id.radioButtonA4Size)).setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.radioButtonImageSize)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioButtonA4Size)).setChecked(false);
            }
        } else if (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.012F
                || mCurrentCropType == 1.03F) {
            // The listed types hide the size row and uncheck A4. Every other type hides it and
            // checks A4. Their PDF layout in saveBitmapToLocal is fixed by crop type, not by this
            // radio.
            findViewById(R.id.ll_save_size_layout).setVisibility(View.GONE);
            radioButtonA4Size.setChecked(false);
        } else {
            findViewById(R.id.ll_save_size_layout).setVisibility(View.GONE);
            radioButtonA4Size.setChecked(true);
        }
    }

    /**
     * 加载剪切后的图片
     */
    private void loadScannedBitmap(final BitmapLoadCallback loadCallback) {
        // Frees the current bitmaps before building a new original. This runs on first entry and
        // again after every successful re-crop.
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        // These two crop types lay the front and back card images onto one A4 bitmap, so the page
        // is not a single image and re-cropping goes through the chooser panel.
        if (mCurrentCropType == 0.63529414F
                || mCurrentCropType == 0.6345476F) {
            mBitmapOriginal = BitmapUtils.drawDoubleIDCardBitmapToA4(CropCacheUtil.getFrontCardBitmap(),
                    CropCacheUtil.getBackCardBitmap(), mCurrentCropType);
            isSingleCard = false;
        } else if (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.03F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.012F
                || mCurrentCropType == 1.01F) {
            // Works on a copy so the cached single-card bitmap in CropCacheUtil is left intact.
            Bitmap singleCard = BitmapUtils.copyBitmap(CropCacheUtil.getSingleCardBitmap());
            mBitmapOriginal = BitmapUtils.scaleByExcelSize(singleCard);
            // scaleByExcelSize may hand back its input. The copy is freed only when a different
            // bitmap came back, so the new original is never recycled.
            if (mBitmapOriginal != singleCard) {
                BitmapUtils.recycleBitmap(singleCard);
            }
            isSingleCard = true;
        } else {
            mBitmapOriginal = BitmapUtils.drawSingleBitmapToA4(CropCacheUtil.getSingleCardBitmap(), mCurrentCropType);
            isSingleCard = true;
        }
        // For 1.012F the image is Base64-encoded and posted on a worker thread while a loading
        // view blocks the page. Both the failure and the response path continue on the UI thread,
        // so the callback runs once either way.
        if (mCurrentCropType == 1.012F) {
            isTestPaperScanSuccess = false;
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String base64 = TestPaperHttpUtil.getBase64(mBitmapOriginal);
                    TestPaperHttpUtil.requestScanTestPaper(base64, new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            Log.e("TestPaper", "onFailure() = " + e.toString());
                            CameraResultActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    handleLoadBitmapResult(loadCallback);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, final Response response) {
                            String body = null;
                            try {
                                // The body has to be read here on the OkHttp callback thread. If
                                // reading fails, body stays null; Gson then returns null, and the
                                // exception that follows is caught below, keeping the cropped
                                // image.
                                body = response.body().string(); // 网络读取不能在主线程
                            } catch (IOException e) {
                                Log.d("TestPaper", "TestPaper API Exception = " + e.toString());
                            }
                            final String responseBody = body;
                            CameraResultActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    try {
                                        Gson gson = new Gson();
                                        AliTestPaperResult testPaperResult = gson.fromJson(responseBody, AliTestPaperResult.class);
                                        Log.d("TestPaper", "responseData.getCode() = " + testPaperResult.getCode());
                                        // Only code 0 replaces the original with the decoded
                                        // media_id image and marks success. Any other code, or a
                                        // parse or decode error, keeps the cropped original with
                                        // isTestPaperScanSuccess still false.
                                        if (testPaperResult.getCode() == 0) {
                                            byte[] decode = Base64.decode(testPaperResult.getData().getMedia_id(), Base64.DEFAULT);
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                                            // 释放
                                            BitmapUtils.recycleBitmap(mBitmapOriginal);
                                            mBitmapOriginal = bitmap;
                                            isTestPaperScanSuccess = true;
                                        }
                                    } catch (Exception e ) {
                                        Log.d("TestPaper", "TestPaper API Exception = " + e.toString());
                                    }
                                    // Called on every path, success or not, so the page always
                                    // finishes initialising after the request.
                                    handleLoadBitmapResult(loadCallback);
                                }
                            });
                        }
                    });

                }
            }).start();

        } else {
            // Every other crop type continues synchronously on the calling thread.
            handleLoadBitmapResult(loadCallback);
        }
    }

    /**
     * Resets the filtered bitmap to a plain copy of the new original and refreshes the gray
     * matrix. mFilterType is not changed, so callers that want the previous filter must reapply
     * it, as initScannedData does.
     */
    private void handleLoadBitmapResult(final BitmapLoadCallback loadCallback) {
        mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
        OpenCVOperater.setCurrentGrayMat(mBitmapOriginal);
        if (mBitmapOriginal != null) {
            Log.d("SSQQLL-->", "图片大小" + mBitmapOriginal.getByteCount() / 1024 / 1024 + "M 宽：" + mBitmapOriginal.getWidth() + "高：" + mBitmapOriginal.getHeight());
        }
        if (loadCallback != null) {
            loadCallback.onLoadBitmapFinish();
        }
    }

    private void initListener() {
        llBottomBeautyBar.setOnClickListener(this);
        mIvBackButton.setOnClickListener(this);
        findViewById(R.id.rl_enable_default_beauty).setOnClickListener(this);
        findViewById(R.id.rl_enable_default_filter).setOnClickListener(this);
        // The crop panel and the share panel have empty cases in onClick. Registering them anyway
        // makes the panels take taps instead of passing them to the views behind.
        findViewById(R.id.rl_crop_layout).setOnClickListener(this);
        findViewById(R.id.layoutShareView).setOnClickListener(this);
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
        findViewById(R.id.iv_export).setOnClickListener(this);
        findViewById(R.id.ll_edit_file_name).setOnClickListener(this);
        findViewById(R.id.tv_finish).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.ll_guide_beauty_view).setOnClickListener(this);
        findViewById(R.id.buttonShareCancel).setOnClickListener(this);
        findViewById(R.id.buttonShareToThired).setOnClickListener(this);
        findViewById(R.id.bottomFilterOriginal).setOnClickListener(this); // 原图
        findViewById(R.id.bottomFilterMagic).setOnClickListener(this); // 魔法彩色
        findViewById(R.id.bottomFilterGray).setOnClickListener(this); // 灰度
        findViewById(R.id.bottomFilterWB).setOnClickListener(this); // 黑白
        findViewById(R.id.bottomFilterRemoveShadow).setOnClickListener(this); // 去除阴影
        findViewById(R.id.bottomFilterBrightening).setOnClickListener(this); // 提亮
        // Each of the twelve swatches passes its resource color to updateSignatureColor; all of
        // them go through the same black-and-white rebuild.
        findViewById(R.id.signature_color_001).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature001));
            }
        });
        findViewById(R.id.signature_color_002).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature002));
            }
        });
        findViewById(R.id.signature_color_003).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature003));
            }
        });
        findViewById(R.id.signature_color_004).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature004));
            }
        });
        findViewById(R.id.signature_color_005).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature005));
            }
        });
        findViewById(R.id.signature_color_006).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature006));
            }
        });
        findViewById(R.id.signature_color_007).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature007));
            }
        });
        findViewById(R.id.signature_color_008).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature008));
            }
        });
        findViewById(R.id.signature_color_009).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature009));
            }
        });
        findViewById(R.id.signature_color_010).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature010));
            }
        });
        findViewById(R.id.signature_color_011).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature011));
            }
        });
        findViewById(R.id.signature_color_012).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature012));
            }
        });

        // 对比度
        mSeek_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // resetBeautyStatus and updateToBlackAndWhiteMode also land here when their
                // setProgress changes the value. While the beauty bar is hidden, only the label
                // updates: nothing is rebuilt or saved.
                tvContrastValue.setText((int) (progress / (float) mSeek_contrast.getMax() * 100f) + "%");
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null
                        || mBitmapOriginal.isRecycled()
                        || mBitmapFiltred == null
                        || mBitmapFiltred.isRecycled()) return;
                isBeautify = true; // 标记为已美化
                // Every change rebuilds from the filtered bitmap, or from the original when a
                // recolor is set, instead of stacking adjustments on the previous result.
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mHandWriteTextColor != 0) {
                    // 批注后的状态再次调节黑白
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                // Stored only under the isFilterSavedValueEnable condition, so other crop types
                // and filters never overwrite the saved contrast.
                saveBeautyContractValueToLocalSP(progress);
                // Black-and-white reuses the current threshold constant; filters 1, 3, 4 and 5
                // reuse the blend constant. Only the contrast factor changes with this slider.
                if (mFilterType == 2) { // 如果是黑白场景
                    Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied,
                            mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = tempBitmapBW;
                } else if (mFilterType != 0) {
                    Bitmap temp = updateBeautyBitmapByBlackAndWhiteMode(mBitmapBeautied, mAdaptiveThresholdC_non_black);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = temp;
                }
                // Example: progress 50 on a slider with max 100 gives a contrast factor of 1.5 and
                // the label 50%.
                mEnhanceContrast = 1 + progress / (float) mSeek_contrast.getMax();
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                // 批注
                if (mHandWriteTextColor != 0) {
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0xff0000) >> 16, (mHandWriteTextColor & 0xff00) >> 8, mHandWriteTextColor & 0xff);
                }
                if (!TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // 背景增强
        mSeek_enhanceBackground_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The background slider means different things per filter: in black-and-white and
                // filters 1, 3, 4 and 5 it moves a threshold constant; only in filter 0 does it
                // change the background factor.
                tvEnhanceBackgroundValue.setText(progress + "%");
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null
                        || mBitmapOriginal.isRecycled()
                        || mBitmapFiltred == null
                        || mBitmapFiltred.isRecycled()) return;
                isBeautify = true; // 标记为已美化
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mHandWriteTextColor != 0) {
                    // 批注后的状态再次调节黑白
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyBackgroundValueToLocalSP(progress);
                Bitmap bitmapTemp = null;
                if (mFilterType == 2) {
                    // Example: progress 45 sets the threshold constant to 15. The background
                    // factor itself stays as it was.
                    mAdaptiveThresholdC = progress / 3;
                    Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied,
                            mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = tempBitmapBW;
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                } else if (mFilterType == 0) {
                    // Example: progress 40 on a max of 100 gives a background factor of 0.4, with
                    // no thresholding.
                    mEnhanceBackground = (float) progress / (float) mSeek_enhanceBackground_White.getMax();
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                } else {
                    // Filters 1, 3, 4 and 5 move the blend constant by the same one-third rule,
                    // then re-blend from the freshly copied bitmap.
                    mAdaptiveThresholdC_non_black = progress / 3;
                    bitmapTemp = updateBeautyBitmapByBlackAndWhiteMode(mBitmapBeautied, mAdaptiveThresholdC_non_black);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = bitmapTemp;
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                }
                if (mHandWriteTextColor != 0) {
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0xff0000) >> 16, (mHandWriteTextColor & 0xff00) >> 8, mHandWriteTextColor & 0xff);
                }
                if (!TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // 边框增强
        mSeek_enhanceBorder_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEnhanceBorderValue.setText(progress + "%");
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null
                        || mBitmapOriginal.isRecycled()
                        || mBitmapFiltred == null
                        || mBitmapFiltred.isRecycled()) return;
                isBeautify = true; // 标记为已美化
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mHandWriteTextColor != 0) {
                    // 批注后的状态再次调节黑白
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyBorderValueToLocalSP(progress);
                if (mFilterType == 2) { // 如果是黑白场景
                    Bitmap tempBitmapBW = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied,
                            mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = tempBitmapBW;
                } else if (mFilterType != 0) {
                    Bitmap temp = updateBeautyBitmapByBlackAndWhiteMode(mBitmapBeautied, mAdaptiveThresholdC_non_black);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = temp;
                }
                // The border strength takes the raw progress value, unlike contrast and
                // background, which are scaled.
                mEnhanceBorder = progress;
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                if (mHandWriteTextColor != 0) {
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0xff0000) >> 16, (mHandWriteTextColor & 0xff00) >> 8, mHandWriteTextColor & 0xff);
                }
                if (!TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Same guard as isFilterSavedValueEnable: only black-and-white on the four listed crop types
     * persists a slider value.
     */
    private void saveBeautyBorderValueToLocalSP(int beautyValue) {
        if ((mCurrentCropType == 1.04F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.03F
        ) && mFilterType == 2) {
            SharedPreferencesUtil.putInt(this, "DEFAULT_BEAUTY_VALUE_BORDER", beautyValue);
        }
    }

    /**
     * Same guard as the border save. The value is read back by updateToBlackAndWhiteMode when the
     * default-beauty toggle is on.
     */
    private void saveBeautyBackgroundValueToLocalSP(int beautyValue) {
        if ((mCurrentCropType == 1.04F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.03F
        ) && mFilterType == 2) {
            SharedPreferencesUtil.putInt(this, "DEFAULT_BEAUTY_VALUE_BACKGROUND", beautyValue);
        }
    }

    /**
     * Same guard as the border save. The stored contrast progress is turned into a factor by
     * updateToBlackAndWhiteMode.
     */
    private void saveBeautyContractValueToLocalSP(int beautyValue) {
        if ((mCurrentCropType == 1.04F
                || mCurrentCropType == 1.01F
                || mCurrentCropType == 1.02F
                || mCurrentCropType == 1.03F
        ) && mFilterType == 2) {
            SharedPreferencesUtil.putInt(this, "DEFAULT_BEAUTY_VALUE_CONTRACT", beautyValue);
        }
    }

    /**
     * Ignored until a bitmap has loaded. Afterwards the color is kept and the preview is rebuilt
     * through the black-and-white pipeline, whatever filter is active, which also reloads the
     * slider values.
     */
    private void updateSignatureColor(int color) {
        if (mBitmapOriginal == null) {
            return;
        }

        mHandWriteTextColor = color;
        updateToBlackAndWhiteMode();
    }


    /**
     * 初始化扫描输出数据
     */
    private void initScannedData(boolean needBeautify) {

            // Rebuilds the filtered and beautified bitmaps for a new original while keeping the
            // chosen filter, the beauty factors and the recolor.
            BitmapUtils.recycleBitmap(mIvPreview);
            BitmapUtils.recycleBitmap(mBitmapFiltred);
            BitmapUtils.recycleBitmap(mBitmapBeautied);

            int lastFilterType = mFilterType;
            // Cleared first because setFilterBitmap returns early when asked for the filter
            // already set; without this, a new original would keep a stale filtered bitmap.
            mFilterType = 0;
            if (lastFilterType != 0) {
                setFilterBitmap(lastFilterType, true);

            } else {
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                if (mHandWriteTextColor != 0) {
                    // On filter 0 with a recolor, border and background are applied at neutral
                    // contrast before recoloring. The full contrast is applied afterwards to the
                    // beautified copy.
                    if (isBeautify) {
                        BitmapOperater.operationBeautify(mBitmapFiltred, mEnhanceBorder, mEnhanceBackground, 1.0f);
                    }
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapFiltred, (mHandWriteTextColor & 0xff000000) >>> 24, (mHandWriteTextColor & 0xff0000) >> 16, (mHandWriteTextColor & 0xff00) >> 8, mHandWriteTextColor & 0xff);
                }

                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                if (isBeautify) {
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                }
                // The watermark is drawn only when needBeautify is true. onCreate passes false; a
                // re-crop and the watermark dialog pass true.
                if (needBeautify && !TextUtils.isEmpty(mWaterMarkString)) {
                    BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                }
                mIvPreview.setImageBitmap(mBitmapBeautied);
            }

    }

    /**
     * 根据是否显示美化的状态来设置底边的美化栏是显示还是隐藏
     */
    private void enableOrDisableBeautyBar(boolean show) {
        // Does nothing when the bar is already in the requested state. That guard is why flipping
        // the flag at the end gives the new state.
        if (isShowBeauty == show) {
            return;
        }
        //隐藏滤镜的底部栏目
        if (show) {
            // Makes the two bars mutually exclusive. The nested call passes false, and only a true
            // call hides the other bar, so it cannot recurse back here.
            enableOrDisableFilterBar(false);
        }

        if (show) {
            // For 1.02F the color bar takes the filter bar's place, so that is the one hidden
            // before the beauty bar rises.
            if (mCurrentCropType == 1.02F) {
                if (buttomBarColor.getVisibility() == View.VISIBLE) {
                    AnimationUtil.animationHideBottom(buttomBarColor, new AnimationUtil.onAnimationEndListener() {
                        @Override
                        public void onFinish() {
                            buttomBarColor.setVisibility(View.GONE);
                        }
                    });
                }
            } else if (buttomBar.getVisibility() == View.VISIBLE) {
                AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBar.setVisibility(View.GONE);
                    }
                });
            }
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
        isShowBeauty = !isShowBeauty;
    }


    /**
     * 根据是否显示滤镜的状态来设置底边的滤镜栏是显示还是隐藏
     */
    private void enableOrDisableFilterBar(boolean show) {
        // Mirror of enableOrDisableBeautyBar with the roles swapped. Views are set to GONE only in
        // the hide-animation callbacks, so visibility checks made during an animation still see
        // VISIBLE.
        if (isShowFilter == show) {
            return;
        }
        //隐藏美化的底部栏目
        if (show) {
            enableOrDisableBeautyBar(false);
        }

        if (show) {
            if (llBottomBeautyBar.getVisibility() == View.VISIBLE) {
                AnimationUtil.animationHideBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBeautyBar.setVisibility(View.GONE);
                    }
                });
            }
            // For 1.02F the color bar appears instead of the filter strip.
            if (mCurrentCropType == 1.02F) {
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
            if (mCurrentCropType == 1.02F) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the matrix held by OpenCVOperater before the bitmaps it was built from are freed.
        OpenCVOperater.clear(); // 清理OpenCV保存的Mat

        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);

        // Clears the shared crop cache and annotation layers, so a later scan does not start from
        // this session's images or strokes.
        CropCacheUtil.clear();
        CropCacheUtil.clearJpegCache();

        BitmapAnnotationUtil.instance().clearAll();

        // Open dialogs are dismissed here so their windows do not outlive the activity.
        if (mWatermarkDialog != null && mWatermarkDialog.isShowing()) {
            mWatermarkDialog.dismiss();
        }
        if (mFileNameEditDialog != null && mFileNameEditDialog.isShowing()) {
            mFileNameEditDialog.dismiss();
        }
    }

    /**
     * 把结果图片输出到本地；isJpgShare 时带批注和擦除层的结果图另存为 jpg，返回该 jpg
     */
    private File saveBitmapToLocal(boolean isJpgShare) {
        // Runs on worker threads started from onClick. It uses the most processed bitmap available
        // and works on a copy, so the displayed bitmap is not changed by merging the layers.
        Bitmap noneAnnotationBitmap;
        if (mBitmapBeautied != null && !mBitmapBeautied.isRecycled()) {
            noneAnnotationBitmap = BitmapUtils.copyBitmap(mBitmapBeautied);
        } else if (mBitmapFiltred != null && !mBitmapFiltred.isRecycled()) {
            noneAnnotationBitmap = BitmapUtils.copyBitmap(mBitmapFiltred);
        } else {
            noneAnnotationBitmap = BitmapUtils.copyBitmap(mBitmapOriginal);
        }

        // Returns null without touching the document list when no bitmap is available; callers
        // then see currentEditDoc unchanged.
        if (noneAnnotationBitmap == null || noneAnnotationBitmap.isRecycled()) {
            // 生成失败
            return null;
        }

        // 绘制 annotation
        Bitmap bitmapEraser = BitmapAnnotationUtil.instance().getBitmapEraser();
        // The eraser layer is drawn first and the annotation layer after it, so strokes sit above
        // erased areas. The source and destination rects both use the layer's own size, so each
        // layer is drawn unscaled from the top-left corner.
        if (bitmapEraser != null && !bitmapEraser.isRecycled()) {
            Canvas canvas = new Canvas(noneAnnotationBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmapEraser,
                    new Rect(0, 0, bitmapEraser.getWidth(), bitmapEraser.getHeight()),
                    new Rect(0, 0, bitmapEraser.getWidth(), bitmapEraser.getHeight()),
                    paint);
        }
        Bitmap bitmapAnnotation = BitmapAnnotationUtil.instance().getBitmapAnnotation();
        if (bitmapAnnotation != null && !bitmapAnnotation.isRecycled()) {
            Canvas canvas = new Canvas(noneAnnotationBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmapAnnotation,
                    new Rect(0, 0, bitmapAnnotation.getWidth(), bitmapAnnotation.getHeight()),
                    new Rect(0, 0, bitmapAnnotation.getWidth(), bitmapAnnotation.getHeight()),
                    paint);
        }
        // The share JPEG is written from the merged image before any A4 scaling. After this, the
        // previously saved document is dropped from MyDocManager, so saving again replaces that
        // entry instead of adding a second one.
        File jpgFile = isJpgShare ? JPGUtil.imgTransformJpgTemp(noneAnnotationBitmap, this.fileName) : null;

        // 保存之前移除原始doc
        MyDocManager.getInstance().removeDocData(currentEditDoc);

        Bitmap scannedBitmap = null;
        File docFile = null;
        // 1.01F follows the size radio: A4 page or image size. The four listed types are scaled to
        // A4 width and kept at image size. All other crop types go onto an A4 page unscaled.
        if (mCurrentCropType == 1.01F) {
            if (radioButtonA4Size.isChecked()) {
                scannedBitmap = BitmapUtils.drawScanedBitmapToA4(noneAnnotationBitmap);
            } else {
                scannedBitmap = BitmapUtils.adjustBitmapA4Width(noneAnnotationBitmap);
            }
            if (radioButtonA4Size.isChecked()) {
                docFile = PdfUtils.imgTransformPdfKeepA4Size(scannedBitmap, this.fileName);
            } else {
                docFile = PdfUtils.imgTransformPdfKeepImgSize(scannedBitmap, this.fileName);
            }
        } else if (mCurrentCropType == 1.04F
                || mCurrentCropType == 1.03F
                || mCurrentCropType == 1.012F
                || mCurrentCropType == 1.02F) {
            scannedBitmap = BitmapUtils.adjustBitmapA4Width(noneAnnotationBitmap);
            docFile = PdfUtils.imgTransformPdfKeepImgSize(scannedBitmap, this.fileName);
        } else {
            docFile = PdfUtils.imgTransformPdfKeepA4Size(noneAnnotationBitmap, this.fileName);
        }
        // If the PDF could not be written, currentEditDoc is not updated and the JPEG, which may
        // itself be null, is still returned.
        if (docFile == null) {
            return jpgFile;
        }

        // The new document goes to the head of the list and becomes currentEditDoc, so a later
        // rename or save acts on it.
        MyDocData docData = new MyDocData(docFile, null);
        docData.getJpgFile(); // 生成对应的jpeg
        // 扫描生成的pdf文件追加到最前面
        MyDocManager.getInstance().insertDocDataToHead(docData);
        currentEditDoc = docData;
        // 保存成功后清空，下次重新加载
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        // The size helpers may return their input; this check avoids recycling the same bitmap
        // twice.
        if (scannedBitmap != noneAnnotationBitmap) {
            BitmapUtils.recycleBitmap(scannedBitmap);
        }
        BitmapUtils.recycleBitmap(noneAnnotationBitmap);
        return jpgFile;
    }

    @Override
    public void onBackPressed() {
        // The front/back crop panel closes first. Only without it does back ask whether to discard
        // the scan.
        if (mCropLayout.getVisibility() == View.VISIBLE) {
            mCropLayout.setVisibility(View.GONE);
        } else {
            showBackDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                showBackDialog();
                break;
            case R.id.btn_crop_front:
                // The last argument tells CropActivity which cached image is being re-cropped: 2
                // for the front card, 3 for the back card, and 1 for the single image from the
                // crop button.
                goToCropPage(CropCacheUtil.getFrontCardJpegFile(), 2);
                break;
            case R.id.btn_crop_back:
                goToCropPage(CropCacheUtil.getBackCardJpegFile(), 3);
                break;
            case R.id.rl_crop_layout:
                break;
            case R.id.layoutShareView:
                break;
            case R.id.iv_crop_back:
                hideImageCropView();
                break;
            case R.id.iv_crop_finish:
                hideImageCropView();
                break;
            case R.id.layoutBottomBar:
                enableOrDisableFilterBar(false);
                break;
            case R.id.layoutBottomBeautyBar:
                enableOrDisableBeautyBar(false);
                break;
            case R.id.bottomFilterOriginal:
                // Each filter tap stores the choice as the default before applying it. Only
                // black-and-white also runs updateToBlackAndWhiteMode, because setFilterBitmap
                // leaves filter 2 as an unthresholded copy.
                setLocalSavedFilter(0);
                setFilterBitmap(0, false);
                break;
            case R.id.bottomFilterMagic:
                setLocalSavedFilter(3);
                setFilterBitmap(3, false);
                break;
            case R.id.bottomFilterGray:
                setLocalSavedFilter(1);
                setFilterBitmap(1, false);
                break;
            case R.id.bottomFilterWB:
                setLocalSavedFilter(2);
                setFilterBitmap(2, false);
                updateToBlackAndWhiteMode();
                break;
            case R.id.bottomFilterRemoveShadow:
                setLocalSavedFilter(4);
                setFilterBitmap(4, false);
                break;
            case R.id.bottomFilterBrightening:
                setLocalSavedFilter(5);
                setFilterBitmap(5, false);
                break;
            case R.id.iv_filter:
                enableOrDisableFilterBar(!isShowFilter);
                break;
            case R.id.rl_enable_default_beauty:
                // The two toggles only flip the stored flag and the icon. Nothing is rebuilt here;
                // the flags take effect the next time saved values or the default filter are read.
                boolean b = !SharedPreferencesUtil.getBoolean(this, "ENABLE_USE_SAVE_DEFAULT_BEAUTY", false);
                SharedPreferencesUtil.putBoolean(this, "ENABLE_USE_SAVE_DEFAULT_BEAUTY", b);
                iv_enable_default_beauty.setBackgroundResource(b ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
                break;
            case R.id.rl_enable_default_filter:
                boolean f = !SharedPreferencesUtil.getBoolean(this, "ENABLE_USE_SAVE_DEFAULT_FILTER", false);
                SharedPreferencesUtil.putBoolean(this, "ENABLE_USE_SAVE_DEFAULT_FILTER", f);
                iv_enable_default_filter.setBackgroundResource(f ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
                break;
            case R.id.iv_beauty:
                enableOrDisableBeautyBar(!isShowBeauty);
                break;
            case R.id.iv_annotation:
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
                // Single-image scans go straight back to CropActivity with type 1; the two-card
                // layout opens the panel where front or back is chosen.
                if (isSingleCard) {
                    // 单张图片直接重新裁剪
                    goToCropPage(CropCacheUtil.getSingleCardJpegFile(), 1);
                } else {
                    showImageCropView();
                }
                break;
            case R.id.iv_watermark:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                showWatermarkDialog();
                break;
            case R.id.iv_export:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                layoutShareView.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_edit_file_name:
                showFileNameEditDialog();
                break;
            case R.id.tv_finish:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                // Saving runs off the UI thread behind the loading view. The result is judged on
                // the UI thread through currentEditDoc, which stays null when no save has ever
                // succeeded.
                loadingView.show(getResources().getString(R.string.loading_saving));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmapToLocal(false);

                        CameraResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                if (currentEditDoc == null) {
                                    Toast.makeText(CameraResultActivity.this,
                                            getResources().getString(R.string.toast_string_data_handle_failed), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // 非证件类型需要保存原jpg
                                if (mCurrentCropType != 0.704F
                                        && mCurrentCropType != 0.6345476F
                                        && mCurrentCropType != 0.63529414F
                                        && mCurrentCropType != 2.0F
                                        && mCurrentCropType != 0.6360424F
                                        && mCurrentCropType != 0.70469797F) {
                                    // For these crop types the cached source JPEG is also kept
                                    // under the document's name at index 0. The ID-card types and
                                    // 2.0F skip it.
                                    File jpegFile = new File(CropCacheUtil.getSingleCardJpegFile());
                                    PdfUtils.savePdfOriginalJpegToLocal(jpegFile, currentEditDoc.getDocName(), 0);
                                }

                                // The saved document is handed to MyDocManager before the next
                                // screen opens. Text documents go to the editor, the rest to the
                                // preview, and this page then finishes.
                                MyDocManager.getInstance().setCurrentEditDoc(currentEditDoc);
                                if (currentEditDoc.isTxtFile()) {
                                    // 如果是txt类型，则进入编辑页面
                                    startActivity(new Intent(CameraResultActivity.this, DocEditActivity.class));
                                } else {
                                    startActivity(new Intent(CameraResultActivity.this, DocPreviewActivity.class));
                                }
                                finish();

                            }
                        });

                    }
                }).start();
                break;
            case R.id.tv_confirm:
                findViewById(R.id.ll_guide_beauty_view).setVisibility(View.GONE);
                // Hides the beauty guide and records it in preferences.
                SharedPreferencesUtil.putBoolean(this, "IS_SHOWED_DOC_SCAN_GUIDE", true);
                break;
            case R.id.buttonShareCancel:
                layoutShareView.setVisibility(View.GONE);
                break;
            case R.id.buttonShareToThired:
                // Read on the UI thread before the worker starts. radioButton1 means PDF;
                // otherwise a JPEG is produced.
                final boolean isPdfShare = radioButton1.isChecked();
                layoutShareView.setVisibility(View.GONE);
                loadingView.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both choices save the PDF document first; the JPEG is generated only
                        // when sharing as an image.
                        final File jpgFile = saveBitmapToLocal(!isPdfShare);
                        CameraResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                if (currentEditDoc == null) {
                                    Toast.makeText(CameraResultActivity.this,
                                            getResources().getString(R.string.toast_string_data_handle_failed), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isPdfShare) {
                                    MyDocManager.getInstance().sharePdfDoc(CameraResultActivity.this, currentEditDoc);
                                } else {
                                    // 与pdf同一张结果图（调节、批注、擦除后）
                                    MyDocManager.getInstance().shareJpg(CameraResultActivity.this, jpgFile);
                                }
                            }
                        });

                    }
                }).start();
                break;
        }
    }

    /**
     * 根据当前结果图，开始启动批注
     */
    private void doStartAnnotation() {
        // Picks the current best bitmap without copying it; only the copy made below is handed to
        // the doodle screen, so the preview bitmap is not drawn on.
        Bitmap noneAnnotationBitmap;
        if (mBitmapBeautied != null && !mBitmapBeautied.isRecycled()) {
            noneAnnotationBitmap = mBitmapBeautied;
        } else if (mBitmapFiltred != null && !mBitmapFiltred.isRecycled()) {
            noneAnnotationBitmap = mBitmapFiltred;
        } else {
            noneAnnotationBitmap = mBitmapOriginal;
        }

        if (noneAnnotationBitmap == null || noneAnnotationBitmap.isRecycled()) {
            return;
        }

        // Eraser mode is switched off in the shared annotation state before the doodle screen
        // opens.
        BitmapAnnotationUtil.instance().setEraserMode(false);
        Bitmap copyBitmap = BitmapUtils.copyBitmap(noneAnnotationBitmap);
        // 绘制原有的擦除层
        Bitmap bitmapEraser = BitmapAnnotationUtil.instance().getBitmapEraser();
        // The existing eraser layer is baked into the background copy, so new annotations are
        // drawn over the already-erased view.
        if (bitmapEraser != null && !bitmapEraser.isRecycled()) {
            Canvas canvas = new Canvas(copyBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmapEraser,
                    new Rect(0, 0, bitmapEraser.getWidth(), bitmapEraser.getHeight()),
                    new Rect(0, 0, bitmapEraser.getWidth(), bitmapEraser.getHeight()),
                    paint);
        }

        // 设置批注背景图
        BitmapAnnotationUtil.instance().setBitmapUndraw(copyBitmap);

        DoodleParams params = new DoodleParams();
        params.mIsFullScreen = true; // 是否全屏
        params.mPaintUnitSize = 5; // 画笔大小
        // Annotation starts with a red pen, while the eraser starts with white; both open the same
        // doodle screen under REQ_CODE_ANNOTATION.
        params.mPaintColor = Color.RED; // 初始画笔颜色
        params.mSupportScaleItem = true; // 是否支持涂鸦放大缩放
        DoodleActivity.startActivityForResult(this, params, REQ_CODE_ANNOTATION);
    }

    /**
     * 根据当前结果图，开始启动擦除
     */
    private void doStartEraser() {
        Bitmap noneAnnotationBitmap;
        if (mBitmapBeautied != null && !mBitmapBeautied.isRecycled()) {
            noneAnnotationBitmap = mBitmapBeautied;
        } else if (mBitmapFiltred != null && !mBitmapFiltred.isRecycled()) {
            noneAnnotationBitmap = mBitmapFiltred;
        } else {
            noneAnnotationBitmap = mBitmapOriginal;
        }

        if (noneAnnotationBitmap == null || noneAnnotationBitmap.isRecycled()) {
            return;
        }

        // Eraser mode makes the shared annotation state treat the strokes as an eraser layer; the
        // background copy gets no existing layer baked in.
        BitmapAnnotationUtil.instance().setEraserMode(true);
        Bitmap copyBitmap = BitmapUtils.copyBitmap(noneAnnotationBitmap);

        // 设置擦除背景图
        BitmapAnnotationUtil.instance().setBitmapUndraw(copyBitmap);

        DoodleParams params = new DoodleParams();
        params.mIsFullScreen = true; // 是否全屏
        params.mPaintUnitSize = 5; // 画笔大小
        // A white pen covers content with white. The strokes come back in the eraser layer, which
        // saveBitmapToLocal draws beneath the annotation layer.
        params.mPaintColor = Color.WHITE; // 初始画笔颜色
        params.mSupportScaleItem = true; // 是否支持涂鸦放大缩放
        DoodleActivity.startActivityForResult(this, params, REQ_CODE_ANNOTATION);

    }

    /**
     * Does nothing for an empty path, for example when the cache holds no image for that side.
     */
    private void goToCropPage(String imagePath, int cropType) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("reCropJpegPath", imagePath);
        intent.putExtra("reCropJpegType", cropType);
        // Request 1002 is handled in onActivityResult by reloading the bitmaps when the cropper
        // reports RESULT_OK.
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop keeps the current images untouched.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                loadScannedBitmap(new BitmapLoadCallback() {
                    @Override
                    public void onLoadBitmapFinish() {
                        // Uses the same choice as the watermark dialog: the black-and-white
                        // pipeline when it applies, otherwise a full rebuild that keeps the filter
                        // and draws the watermark.
                        if (mFilterType == 2 ||
                                CameraResultActivity.this.isFilterSavedValueEnable()) {
                            updateToBlackAndWhiteMode();
                        } else {
                            initScannedData(true);
                        }
                    }
                });
            }
        } else if (requestCode == REQ_CODE_ANNOTATION) {
            // The returned layers are only shown in the overlay views; they are merged into the
            // image at save time.
            Bitmap bitmapAnnotation = BitmapAnnotationUtil.instance().getBitmapAnnotation();
            Bitmap bitmapEraser = BitmapAnnotationUtil.instance().getBitmapEraser();
            if (bitmapEraser != null && !bitmapEraser.isRecycled()) {
                mIvPreviewEraser.setImageBitmap(bitmapEraser);
            }
            if (bitmapAnnotation != null && !bitmapAnnotation.isRecycled()) {
                mIvPreviewAnnotation.setImageBitmap(bitmapAnnotation);
            }
        }
    }

    /**
     * 隐藏图片裁剪页面
     */
    private void hideImageCropView() {
        mCropLayout.setVisibility(View.GONE);
    }

    /**
     * 显示图片裁剪页面
     */
    private void showImageCropView() {
        mCropLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 设置结果滤镜图片
     */
    private void setFilterBitmap(int filterType, boolean needBeautify) {
        // Does nothing until an original exists, and nothing when the requested filter is already
        // active. Callers that need a rebuild reset mFilterType to 0 first.
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) return;
        if (mFilterType == filterType) return; // 之前已经选择过，无需重新选择
        // The contrast slider is hidden for black-and-white and shown for every other filter.
        if (filterType == 2) {
            findViewById(R.id.tv_contract_title).setVisibility(View.GONE);
            findViewById(R.id.rl_contract_seekbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_contract_title).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_contract_seekbar).setVisibility(View.VISIBLE);
        }
        mFilterType = filterType;
        filterBorderOriginal.setVisibility(filterType == 0 ? View.VISIBLE : View.GONE);
        filterBorderMagic.setVisibility(filterType == 3 ? View.VISIBLE : View.GONE);
        filterBorderGray.setVisibility(filterType == 1 ? View.VISIBLE : View.GONE);
        filterBorderWB.setVisibility(filterType == 2 ? View.VISIBLE : View.GONE);
        filterBorderRemoveShadow.setVisibility(filterType == 4 ? View.VISIBLE : View.GONE);
        filterBorderBrightneing.setVisibility(filterType == 5 ? View.VISIBLE : View.GONE);

        // The previous filtered bitmap is freed before the switch always assigns a new one.
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);

        switch (filterType) {
            case 1:
                mBitmapFiltred = ScanActivity.instance().getGrayBitmapByMatrix(mBitmapOriginal); // 灰度
                break;
            // Black-and-white starts as a plain copy; the thresholding is done in
            // updateToBlackAndWhiteMode or in the slider listeners.
            case 2: // 黑白效果
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                break;
            case 3: // 魔法彩色
                mBitmapFiltred = ScanActivity.instance().getMagicColorBitmap(mBitmapOriginal);
                break;
            case 4: // 去除阴影，仅证件类裁剪类型处理
                // Only the listed crop types get real shadow removal; every other crop type
                // receives an unchanged copy of the original.
                if (mCurrentCropType != 0.704F
                        && mCurrentCropType != 0.6345476F
                        && mCurrentCropType != 0.63529414F
                        && mCurrentCropType != 0.6360424F
                        && mCurrentCropType != 0.70469797F) {
                    mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapFiltred = ScanActivity.instance().getShadowBitmapByMatrix(mBitmapOriginal);
                }
                break;
            case 5: // 提亮
                mBitmapFiltred = ScanActivity.instance().
                        getBrighteningBitmapByMatrix(mBitmapOriginal);
                break;
            // Any unknown type falls back to the original image, and mFilterType is forced to 0 to
            // match.
            default: {
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                mFilterType = 0;
            }
            break;

        }
        // Beauty values are kept only when the caller asks for it and the user had already
        // adjusted something. Otherwise resetBeautyStatus zeroes them and the filter is shown
        // without the beauty step.
        if (needBeautify && isBeautify) {
            BitmapUtils.recycleBitmap(mBitmapBeautied);
            // Filter 0 takes a plain copy; any other filter, black-and-white included, goes
            // through the blend before the beauty step is applied.
            if (mFilterType == 0) {
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);

            } else {
                // 显示美化后的图
                mBitmapBeautied = updateBeautyBitmapByBlackAndWhiteMode(mBitmapFiltred, mAdaptiveThresholdC_non_black);
            }

            BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        } else {
            resetBeautyStatus();
            // With a watermark, the beautified bitmap is rebuilt so the mark can be drawn on a
            // copy rather than on mBitmapFiltred.
            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                if (mFilterType == 0) {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);

                } else {
                    // 显示美化后的图
                    mBitmapBeautied = updateBeautyBitmapByBlackAndWhiteMode(mBitmapFiltred, mAdaptiveThresholdC_non_black);
                }
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                mIvPreview.setImageBitmap(mBitmapBeautied);
            } else if (mFilterType != 0) {
                // 显示美化后的图
                mBitmapBeautied = updateBeautyBitmapByBlackAndWhiteMode(mBitmapFiltred, mAdaptiveThresholdC_non_black);
                // Non-original filters without a watermark still show the blended result.
                mIvPreview.setImageBitmap(mBitmapBeautied);
            } else {
                // The original filter with no watermark shows mBitmapFiltred directly and leaves
                // mBitmapBeautied null, which is why saving and annotation fall back to the
                // filtered bitmap.
                mIvPreview.setImageBitmap(mBitmapFiltred);
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                mBitmapBeautied = null;
            }
        }
        // Runs after mFilterType has its final value, so the toggle row follows the filter just
        // applied.
        findViewById(R.id.rl_enable_default_beauty).setVisibility(isFilterSavedValueEnable() ? View.VISIBLE : View.GONE);

    }

    /**
     * Setting the sliders to 0 reaches their listeners, but with the beauty bar hidden only the
     * labels change.
     */
    private void resetBeautyStatus() {
        isBeautify = false;
        mEnhanceContrast = 1.0f; // 目前的对比度因子
        tvContrastValue.setText("0%");
        mSeek_contrast.setProgress(0);
        mEnhanceBackground = 100;   // 背景
        mSeek_enhanceBackground_White.setProgress(0);
        tvEnhanceBackgroundValue.setText("0%");
        mEnhanceBorder = 0;
        mSeek_enhanceBorder_White.setProgress(0);
        tvEnhanceBorderValue.setText("0%");
    }

    /**
     * 文件名称编辑弹窗
     */
    private void showFileNameEditDialog() {
        // The dialog is created once and reused.
        if (mFileNameEditDialog == null) {
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String fileName) {
                    CameraResultActivity.this.fileName = fileName;
                    tvFileName.setText(CameraResultActivity.this.fileName);
                    // Before the first save only the name changes, and it is used when the PDF is
                    // written. After a save the stored document is renamed too, and a failed
                    // rename shows the duplicate-name toast.
                    if (currentEditDoc != null) {
                        if (!currentEditDoc.reName(CameraResultActivity.this.fileName)) {
                            Toast.makeText(CameraResultActivity.this, CameraResultActivity.this.getResources().getString(R.string.dialog_string_rename_duplicate_tips), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CameraResultActivity.this, CameraResultActivity.this.getResources().getString(R.string.dialog_string_rename_success), Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onCancel() {
                }
            });
        }
        // The keyboard is requested after show().
        mFileNameEditDialog.show();
        mFileNameEditDialog.showSoftKeyboard();

    }

    // 显示水印弹出框
    private void showWatermarkDialog() {
        if (mWatermarkDialog == null) {
            mWatermarkDialog = new WatermarkDialog(this);
            mWatermarkDialog.setBtnClickLstener(new WatermarkDialog.OnClickListener() {
                @Override
                public void onConfirm(String waterMarkString) {
                    // An empty string clears the watermark on the next rebuild, since every
                    // drawing step checks for emptiness.
                    mWaterMarkString = waterMarkString;
                    // Same branch as after a re-crop: the black-and-white path when it applies,
                    // otherwise initScannedData(true), which keeps the filter and draws the
                    // watermark.
                    if (mFilterType == 2 ||
                            CameraResultActivity.this.isFilterSavedValueEnable()) {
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

    private void showBackDialog() {

        // No prompt while the loading view is visible or a dialog is already open, so a save or
        // service request in progress cannot be abandoned from here.
        if (loadingView.getVisibility() == View.VISIBLE) return;
        if (mDialog != null && mDialog.isShowing()) return;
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
        // Confirming finishes the activity without saving; onDestroy then frees the bitmaps and
        // clears the caches.
        mDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });
        mDialog.setThridBtnText(null, null);
        // Touches outside and the system back key are both ignored, so only the two buttons close
        // the dialog.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Invoked on the UI thread once the original and filtered bitmaps are ready, whether or not
     * the test-paper request succeeded.
     */
    public interface BitmapLoadCallback {
        void onLoadBitmapFinish();
    }

}
