/*
 * Lets the user re-edit a scanned page loaded from the JPEG path in the launching Intent. The page
 * can take one of six filters, three beauty sliders, a handwriting colour and a text watermark,
 * and on finish the processed bitmap is handed to CropCacheUtil before RESULT_OK is returned.
 * Image state is a chain of bitmaps: the scaled source (mBitmapOriginalReal), the working base
 * (mBitmapOriginal), the filtered copy (mBitmapFiltred) and the shown preview (mBitmapBeautied),
 * each rebuilt from the one before it. Filter taps go through setFilterBitmap, slider moves
 * rebuild the preview in their listeners, and black-and-white, colour and watermark changes go
 * through updateToBlackAndWhiteMode or initScannedData. A return from the crop screen reloads the
 * whole chain and re-applies the current mode, and slider values chosen in black-and-white mode
 * are saved in shared preferences for reuse.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.scanlibrary.ScanActivity;
import com.scanlibrary.nativelib.BeautyOperater;
import com.scanlibrary.nativelib.BitmapOperater;
import com.scanlibrary.nativelib.OpenCVOperater;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.dialog.WatermarkDialog;
import com.melmeno.scannerpro.util.CropCacheUtil;

import java.io.File;

//扫描界面滤镜
public class ReEditPageActivity extends Activity implements View.OnClickListener {

    /**
     * Read only in onCreate; while true, the first preview goes through autoBeautification, which
     * renders it via updateToBlackAndWhiteMode so the page opens with beauty already applied.
     */
    private static final boolean AUTO_BEAUTIFICATION_IMAGE = true;// 扫描预览界面默认自动美化
    private ImageView mIvPreview, iv_enable_default_beauty;
    private ImageView mIvBackButton;
    private View llBottomBar;
    private View buttomBar;
    private View buttomBeautyBar;
    private View llBottomBeautyBar;
    private View buttomBarColor;
    private View filterBorderOriginal;
    private View filterBorderMagic;
    private View filterBorderGray;
    private View filterBorderWB;
    private View filterBorderRemoveShadow;
    private View filterBorderBrightneing;

    private WatermarkDialog mWatermarkDialog;
    private MtgUIDialog mDialog;

    private RadioButton radioButton1, radioButton2, radioButtonA4Size;

    private TextView tvFilterName;

    //美化部分
    private TextView tvContrastValue;//对比度
    private TextView tvEnhanceBorderValue;
    private TextView tvEnhanceBackgroundValue;

    private SeekBar mSeek_contrast;//对比度seekbar
    private SeekBar mSeek_enhanceBackground_White;
    private SeekBar mSeek_enhanceBorder_White;

    private ScannerLoadingView loadingView;

    /**
     * Filter codes as used by onClick and the border views: 0 original, 1 gray, 2 black-and-white,
     * 3 magic, 4 remove shadow, 5 brightening. setFilterBitmap skips any request for the code
     * already stored here, so callers that must force a rebuild reset it first, as initScannedData
     * does.
     */
    private int mFilterType = 0;//当前本地filter类型

    /**
     * After loadScannedBitmap this is the same object as mBitmapOriginalReal; setFilterBitmap
     * repoints it at mBitmapBeautiedByWhiteBlack for codes 1, 3, 4 and 5, so it is only ever an
     * alias of one of those two fields.
     */
    private Bitmap mBitmapOriginal;      //扫描拿到的未处理图像
    /**
     * Output of BitmapUtils.scaleByExcelSize on the loaded image; codes 0 and 2 filter from it,
     * and the cached black-and-white image is first built from it.
     */
    private Bitmap mBitmapOriginalReal;  // 清晰版本切换滤镜后可继续美化
    /**
     * Rebuilt by setFilterBitmap and initScannedData; the slider listeners copy it rather than
     * drawing on it, so repeated slider moves do not stack their effects.
     */
    private Bitmap mBitmapFiltred;       //滤镜和手动调节后的图
    /**
     * The preview when not null; setFilterBitmap sets it to null when it shows the plain filtered
     * image, which is why saveBitmapToLocal falls back to mBitmapFiltred.
     */
    private Bitmap mBitmapBeautied;      //美化后的图
    /**
     * Built once per loaded image by updateBeautyBitmapByBlackAndWhiteMode and reused while alive;
     * loadScannedBitmap recycles it and sets it to null so a new image gets a fresh one.
     */
    private Bitmap mBitmapBeautiedByWhiteBlack;// 黑白的时候需要缓存的处理后的图片
    /**
     * Tells setFilterBitmap and initScannedData whether to reapply the stored coefficients; any
     * slider move or updateToBlackAndWhiteMode sets it, resetBeautyStatus clears it.
     */
    private boolean isBeautify;            //是否已美化

    /**
     * Null or empty means no watermark; set only by the watermark dialog's confirm callback and
     * drawn as the last step of each rebuilt preview.
     */
    private String mWaterMarkString; //手动设置的水印

    /**
     * ARGB colour for the handwriting recolouring, 0 meaning none; when set, rebuilds start from
     * mBitmapOriginal instead of the filtered image.
     */
    private int mHandWriteTextColor = 0;

    private View mCropLayout;
    /**
     * Compared with == against float literals; exact matches hold because the only assignment is
     * the literal 1.01f in onCreate, and the same literal always gives the same float value.
     */
    private float mCurrentCropType;

    /**
     * Offset handed to the adaptive-threshold call in black-and-white mode, derived as background
     * value / 3 with integer division, e.g. 60 gives 20 and 61 also gives 20.
     */
    private int mAdaptiveThresholdC = 0;//黑白的时候用到这个参数
    /**
     * Border slider value, passed unchanged to operationBeautify.
     */
    private int mEnhanceBorder = 0;//边框增强系数
    /**
     * Background coefficient: resetBeautyStatus sets 100, updateToBlackAndWhiteMode sets value/100
     * (60 gives 0.6), and the background listener outside black-and-white mode sets progress/max.
     */
    private float mEnhanceBackground = 100f;//背景增强系数
    /**
     * Contrast multiplier, 1 meaning unchanged; updateToBlackAndWhiteMode and the contrast
     * listener each map the slider value to it.
     */
    private float mEnhanceContrast = 1f;//对比度增强系数
    /**
     * Path of the JPEG named in the launching Intent; reused as the crop source when iv_crop is
     * tapped.
     */
    private String mJpegFilePath;
    private int mShareTimes = 1;

    /**
     * Logical open state of the beauty panel, flipped only by enableOrDisableBeautyBar before its
     * hide animation ends, so it can differ from the panel's visibility while the animation runs.
     */
    private boolean isShowBeauty;
    /**
     * Logical open state of the filter or colour panel, flipped only by enableOrDisableFilterBar,
     * with the same lag against visibility during animations.
     */
    private boolean isShowFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_re_edit);

        // Must be set before initData, initBeautyFunction and isFilterSavedValueEnable read it
        // below.
        mCurrentCropType = 1.01f;

        // Views are bound first because every later step writes to them.
        initView();

        // Prepares the bitmap chain that initScannedData and autoBeautification below start from.
        loadScannedBitmap(loadJpeg());//取到规格图

        initData();

        // mFilterType is still 0 here, so this takes the plain-copy branch and shows the image
        // without a watermark.
        initScannedData(false);

        // Listeners are attached before resetBeautyStatus and autoBeautification call setProgress;
        // those programmatic changes reach the listeners, which stop at their hidden-panel check
        // because the beauty panel is still GONE.
        initListener();

        resetBeautyStatus();

        if (AUTO_BEAUTIFICATION_IMAGE) {
            autoBeautification();//默认美化
        }

        initBeautyFunction();

        tvFilterName.setText(getResources().getString(
                mCurrentCropType == 1.02f ? R.string.string_color_setting
                        : R.string.string_filter));
    }

    /**
     * The "reEditImageFilePath" extra must be present, since new File(null) throws
     * NullPointerException; the path is kept for reopening the crop screen.
     */
    private Bitmap loadJpeg() {
        mJpegFilePath = getIntent().getStringExtra("reEditImageFilePath");
        File mFile = new File(mJpegFilePath);
        return BitmapUtils.getBitmapFromFile(mFile, false);
    }

    private void initView() {
        iv_enable_default_beauty = (ImageView)findViewById(R.id.iv_enable_default_beauty);

        mCropLayout = findViewById(R.id.rl_crop_layout);

        mIvBackButton = (ImageView) findViewById(R.id.iv_back);
        mIvPreview = (ImageView) findViewById(R.id.iv_preview_View);

        tvContrastValue = (TextView) findViewById(R.id.tv_contrast_value);
        tvEnhanceBackgroundValue = (TextView) findViewById(R.id.tv_enhance_white_value);
        tvEnhanceBorderValue = (TextView) findViewById(R.id.tv_enhance_white_border_value);
        tvFilterName = (TextView) findViewById(R.id.tv_filter_name);

        loadingView = (ScannerLoadingView) findViewById(R.id.loading_layout);

        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);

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

        // Both bottom panels start hidden; the seek bar listeners rely on the beauty panel being
        // GONE to ignore programmatic progress changes.
        buttomBar.setVisibility(View.GONE);
        buttomBeautyBar.setVisibility(View.GONE);
    }

    private void initBeautyFunction() {
        // Border slider and its label show for the four listed crop types and hide for any other
        // value.
        if (mCurrentCropType == 1.04f ||
                mCurrentCropType == 1.03f ||
                mCurrentCropType == 1.01f ||
                mCurrentCropType == 1.02f) {
            findViewById(R.id.tv_enhance_border_name).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_enhance_border).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_enhance_border_name).setVisibility(View.GONE);
            findViewById(R.id.rl_enhance_border).setVisibility(View.GONE);
        }
    }

    /**
     * Needs both the source and the filtered bitmap. From onCreate mFilterType is 0, so
     * setFilterBitmap(0, false) returns at its same-code check and updateToBlackAndWhiteMode
     * renders with border 0, background 0 and contrast 1.
     */
    private void autoBeautification() {
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
            return;
        }

        if (mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
            return;
        }
        setFilterBitmap(0, false);
        updateToBlackAndWhiteMode();

        // The saved-default toggle row appears only while isFilterSavedValueEnable holds, which
        // requires code 2.
        findViewById(R.id.rl_enable_default_beauty).setVisibility(isFilterSavedValueEnable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared gate for the saved-default toggle, updateToBlackAndWhiteMode's saved values and the
     * three save methods: one of the four listed crop types together with filter code 2.
     */
    private boolean isFilterSavedValueEnable() {
        return (mCurrentCropType == 1.04f ||
                mCurrentCropType == 1.01f ||
                mCurrentCropType == 1.02f ||
                mCurrentCropType == 1.03f) && mFilterType == 2;
    }

    /**
     * Full rebuild of mBitmapBeautied: optionally loads saved slider values, syncs the sliders and
     * labels, thresholds in black-and-white mode, then beautifies, recolours and watermarks.
     * Colour and watermark changes also call it, so it runs in other modes too, where the
     * threshold step is skipped.
     */
    private void updateToBlackAndWhiteMode() {
        boolean isEnableUseSaveValue = false;
        if (isFilterSavedValueEnable()) {//黑白的时候才有
            // Saved values apply only after the user turns on the toggle handled in onClick for
            // rl_enable_default_beauty.
            isEnableUseSaveValue = SharedPreferencesUtil.getBoolean(ReEditPageActivity.this, "ENABLE_USE_SAVE_DEFAULT_BEAUTY", false);
        }
        iv_enable_default_beauty.setBackgroundResource(isEnableUseSaveValue ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
        isBeautify = true;//黑白的时候就算参数为0也会走美化

        // One stored background value drives two coefficients: with 60 saved, mAdaptiveThresholdC
        // becomes 20 and mEnhanceBackground 0.6; with nothing saved both end up 0.
        int background = isEnableUseSaveValue ? SharedPreferencesUtil.getInt(ReEditPageActivity.this, "DEFAULT_BEAUTY_VALUE_BACKGROUND", 0) : 0;
        mAdaptiveThresholdC = background/3;
        mEnhanceBackground = (float) background / 100;
        // If the beauty panel is open and the value changes, this setProgress runs the background
        // listener, which builds its own mBitmapBeautied; the recycle step below then discards
        // that result.
        mSeek_enhanceBackground_White.setProgress(background);
        tvEnhanceBackgroundValue.setText(background+ "%");


        mEnhanceBorder = 0;
        if (isEnableUseSaveValue) {
            mEnhanceBorder = SharedPreferencesUtil.getInt(ReEditPageActivity.this, "DEFAULT_BEAUTY_VALUE_BORDER", 0);
        }
        mSeek_enhanceBorder_White.setProgress(mEnhanceBorder);
        tvEnhanceBorderValue.setText(mEnhanceBorder+ "%");

        int contract = 0;
        if (isEnableUseSaveValue) {
            contract = SharedPreferencesUtil.getInt(ReEditPageActivity.this, "DEFAULT_BEAUTY_VALUE_CONTRACT", 0);
        }
        // Maps the saved value to 1 + value/150, e.g. 75 gives 1.5 and 0 gives 1.
        mEnhanceContrast = 1 + contract/150f;
        mSeek_contrast.setProgress(contract);
        // Shows the value as a truncated percentage of the slider's max, e.g. 50 out of 200 shows
        // 25%.
        tvContrastValue.setText((int) (((float) contract)/((float) mSeek_contrast.getMax()) * 100) + "%");

        // The old preview is recycled before a new one is assigned, so each rebuild releases the
        // previous bitmap.
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        Bitmap bitmap;
        if (mHandWriteTextColor != 0) {
            // 如果是手写美化的话，则从原图开始
            bitmap = BitmapUtils.copyBitmap(mBitmapOriginal);
        } else {
            // Works on a copy so mBitmapFiltred stays untouched for the next rebuild.
            bitmap = BitmapUtils.copyBitmap(mBitmapFiltred);
        }

        if (mFilterType == 2) {
            // The gray mat is set from the same bitmap that is thresholded next; the threshold
            // result then replaces the copy, which is recycled.
            OpenCVOperater.setCurrentGrayMat(bitmap);
            Bitmap mWhiteBlack = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(bitmap, mAdaptiveThresholdC);
            BitmapUtils.recycleBitmap(bitmap);
            bitmap = mWhiteBlack;
        }
        // Runs even when all sliders are at 0, because isBeautify was forced true above; the
        // bitmap reference is kept, so its changed pixels are what gets shown.
        BitmapOperater.operationBeautify(bitmap, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);

        if (mHandWriteTextColor != 0) {
            // Unpacks the ARGB int; >>> keeps alpha positive, e.g. 0xFF336699 gives alpha 255, red
            // 51, green 102, blue 153, whereas >> would give alpha -1.
            int alpha = (mHandWriteTextColor & 0xff000000) >>> 24;
            int red = (mHandWriteTextColor & 0xff0000) >> 16;
            int green = (mHandWriteTextColor & 0x00ff00) >> 8;
            int blue = (mHandWriteTextColor & 0x0000ff);
            BitmapOperater.changeBitmapColorExceptWhite(bitmap, alpha, red, green, blue);
        }

        // The watermark goes on after beauty and recolouring so those steps do not alter it.
        if (!TextUtils.isEmpty(mWaterMarkString)) {
            BitmapUtils.setWaterMark(bitmap, mWaterMarkString);
        }
        mIvPreview.setImageBitmap(bitmap);
        mBitmapBeautied = bitmap;
    }

    /**
     * Builds the cached base once per loaded image: a copy of mBitmapOriginal is passed to the JNI
     * call as third argument, along with the original and its threshold result. It runs only while
     * the cache is absent, which after loadScannedBitmap means mBitmapOriginal still points at
     * mBitmapOriginalReal.
     */
    private void updateBeautyBitmapByBlackAndWhiteMode() {
        if (mBitmapBeautiedByWhiteBlack != null && !mBitmapBeautiedByWhiteBlack.isRecycled()) {
            return;
        }
        mBitmapBeautiedByWhiteBlack = BitmapUtils.copyBitmap(mBitmapOriginal);
        OpenCVOperater.setCurrentGrayMat(mBitmapOriginal);
        Bitmap mWhiteBlack = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapOriginal, mAdaptiveThresholdC);
        BeautyOperater.jniBeautifyByWhiteBlackMode(mBitmapOriginal, mWhiteBlack, mBitmapBeautiedByWhiteBlack);
    }

    /**
     * Shows the save-size choice only for crop type 1.01f, preselecting A4 when
     * IS_A4_SIZE_AS_DEFAULT is stored; other types hide it and fix radioButtonA4Size, which
     * saveBitmapToLocal reads.
     */
    private void initData() {
        if (mCurrentCropType == 1.01f) {
            findViewById(R.id.ll_save_size_layout).setVisibility(View.VISIBLE);
            boolean isA4SizeDefault = SharedPreferencesUtil.getBoolean(ReEditPageActivity.this, "IS_A4_SIZE_AS_DEFAULT", false);
            if (isA4SizeDefault) {
                ((RadioButton) findViewById(R.id.radioButtonImageSize)).setChecked(false);
                ((RadioButton) findViewById(R.id.radioButtonA4Size)).setChecked(true);

            } else {
                ((RadioButton) findViewById(R.id.radioButtonImageSize)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioButtonA4Size)).setChecked(false);

            }
        } else if (mCurrentCropType == 1.04f ||
                mCurrentCropType == 1.02f ||
                mCurrentCropType == 1.03f) {
            findViewById(R.id.ll_save_size_layout).setVisibility(View.GONE);
            radioButtonA4Size.setChecked(false);
        } else {
            findViewById(R.id.ll_save_size_layout).setVisibility(View.GONE);
            radioButtonA4Size.setChecked(true);
        }
    }

    /**
     * Replaces the whole chain: every old bitmap, including the one in the preview, is recycled
     * before the new one is scaled. If scaleByExcelSize returns a different object, the input is
     * recycled here, so callers give up the bitmap they pass in.
     */
    private void loadScannedBitmap(Bitmap bitmap) {
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapBeautiedByWhiteBlack);
        BitmapUtils.recycleBitmap(mBitmapOriginalReal);
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);

        mBitmapBeautiedByWhiteBlack = null;
        // Reset to null so updateBeautyBitmapByBlackAndWhiteMode rebuilds the cache from the new
        // image.
        mBitmapOriginalReal = BitmapUtils.scaleByExcelSize(bitmap);

        if (mBitmapOriginalReal != bitmap) {
            BitmapUtils.recycleBitmap(bitmap);
        }

        // The real and working originals share one object, and the filtered image starts as an
        // independent copy of it.
        mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal = mBitmapOriginalReal);

        // 每次加载新图片，重新设置当前图片给OpenCV
        OpenCVOperater.setCurrentGrayMat(mBitmapOriginalReal);

        if (mBitmapOriginal != null) {
            // Size is in whole megabytes by integer division, e.g. 2480x3508 at 4 bytes per pixel
            // is 34,799,360 bytes, logged as 33M.
            Log.d("SSQQLL-->", "图片大小" + (mBitmapOriginal.getByteCount() / 1024 / 1024) + "M 宽："
                    + mBitmapOriginal.getWidth() + "高：" + mBitmapOriginal.getHeight());
        }
    }

    /**
     * Every clickable view goes to onClick except the twelve colour swatches, which pass their
     * colour resource to updateSignatureColor.
     */
    private void initListener() {
        llBottomBeautyBar.setOnClickListener(this);

        mIvBackButton.setOnClickListener(this);
        findViewById(R.id.rl_enable_default_beauty).setOnClickListener(this);

        findViewById(R.id.rl_crop_layout).setOnClickListener(this);

        findViewById(R.id.btn_crop_front).setOnClickListener(this);
        findViewById(R.id.btn_crop_back).setOnClickListener(this);
        findViewById(R.id.iv_crop_back).setOnClickListener(this);
        findViewById(R.id.iv_crop_finish).setOnClickListener(this);

        findViewById(R.id.layoutBottomBar).setOnClickListener(this);//点空白关闭滤镜页面
        findViewById(R.id.layoutBottomBeautyBar).setOnClickListener(this);//点空白关闭美化页面

        findViewById(R.id.iv_filter).setOnClickListener(this);
        findViewById(R.id.iv_beauty).setOnClickListener(this);
        findViewById(R.id.iv_crop).setOnClickListener(this);
        findViewById(R.id.iv_watermark).setOnClickListener(this);

        findViewById(R.id.tv_finish).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);

        findViewById(R.id.ll_guide_beauty_view).setOnClickListener(this);

        findViewById(R.id.bottomFilterOriginal).setOnClickListener(this);
        findViewById(R.id.bottomFilterMagic).setOnClickListener(this);
        findViewById(R.id.bottomFilterGray).setOnClickListener(this);
        findViewById(R.id.bottomFilterWB).setOnClickListener(this);
        findViewById(R.id.bottomFilterRemoveShadow).setOnClickListener(this);
        findViewById(R.id.bottomFilterBrightening).setOnClickListener(this);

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

        // Each contrast change rebuilds mBitmapBeautied from a fresh copy, so moves never stack;
        // progress is saved before rendering, but only under the black-and-white gate of
        // saveBeautyContractValueToLocalSP.
        mSeek_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvContrastValue.setText((int) (((float) progress)/((float) mSeek_contrast.getMax()) * 100) + "%");

                // Rendering stops here while the beauty panel is hidden, which covers setProgress
                // calls made by resetBeautyStatus and updateToBlackAndWhiteMode in that state; the
                // label above still updates.
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }

                if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
                    return;
                }

                if (mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
                    return;
                }
                isBeautify = true;
                BitmapUtils.recycleBitmap(mBitmapBeautied);

                if (mHandWriteTextColor != 0) {
                    // 如果是手写美化的话，则从原图开始
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyContractValueToLocalSP(progress);

                if (mFilterType == 2) {
                    // In black-and-white mode the copy is thresholded with the current offset and
                    // replaced by the result.
                    Bitmap mWhiteBlack = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied, mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = mWhiteBlack;
                }

                // Maps progress to a multiplier from 1 to 2, e.g. halfway along the slider gives
                // 1.5.
                mEnhanceContrast = (progress) / ((float) mSeek_contrast.getMax()) + 1;
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                //水印在美化盖下
                if (mHandWriteTextColor != 0) {
                    int alpha = (mHandWriteTextColor & 0xff000000) >>> 24;
                    int red = (mHandWriteTextColor & 0xff0000) >> 16;
                    int green = (mHandWriteTextColor & 0x00ff00) >> 8;
                    int blue = (mHandWriteTextColor & 0x0000ff);
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, alpha, red, green, blue);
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

        // In black-and-white mode the background value changes only the threshold offset,
        // progress/3 (45 gives 15), while in other modes it sets mEnhanceBackground to
        // progress/max, e.g. 50 of a max of 100 gives 0.5.
        mSeek_enhanceBackground_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEnhanceBackgroundValue.setText(progress + "%");

                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
                    return;
                }

                if (mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
                    return;
                }
                isBeautify = true;

                BitmapUtils.recycleBitmap(mBitmapBeautied);

                if (mHandWriteTextColor != 0) {
                    // 如果是手写美化的话，则从原图开始
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyBackgroundValueToLocalSP(progress);

                if (mFilterType == 2) {
                    mAdaptiveThresholdC = progress / 3;
                    Bitmap mWhiteBlack = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied, mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = mWhiteBlack;

                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                } else {
                    mEnhanceBackground = (float) progress / mSeek_enhanceBackground_White.getMax();
                    BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
                }

                //水印在美化盖下
                if (mHandWriteTextColor != 0) {
                    int alpha = (mHandWriteTextColor & 0xff000000) >>> 24;
                    int red = (mHandWriteTextColor & 0xff0000) >> 16;
                    int green = (mHandWriteTextColor & 0x00ff00) >> 8;
                    int blue = (mHandWriteTextColor & 0x0000ff);
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, alpha, red, green, blue);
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

        // The border value is stored straight into mEnhanceBorder after the optional threshold,
        // then beautify runs with the other stored coefficients.
        mSeek_enhanceBorder_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEnhanceBorderValue.setText(progress + "%");

                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
                    return;
                }
                if (mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
                    return;
                }
                isBeautify = true;
                BitmapUtils.recycleBitmap(mBitmapBeautied);


                if (mHandWriteTextColor != 0) {
                    // 如果是手写美化的话，则从原图开始
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapOriginal);
                } else {
                    mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                }
                saveBeautyBorderValueToLocalSP(progress);

                if (mFilterType == 2) {
                    Bitmap mWhiteBlack = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(mBitmapBeautied, mAdaptiveThresholdC);
                    BitmapUtils.recycleBitmap(mBitmapBeautied);
                    mBitmapBeautied = mWhiteBlack;
                }

                mEnhanceBorder = progress;

                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);

                //水印在美化盖下
                if (mHandWriteTextColor != 0) {
                    int alpha = (mHandWriteTextColor & 0xff000000) >>> 24;
                    int red = (mHandWriteTextColor & 0xff0000) >> 16;
                    int green = (mHandWriteTextColor & 0x00ff00) >> 8;
                    int blue = (mHandWriteTextColor & 0x0000ff);
                    BitmapOperater.changeBitmapColorExceptWhite(mBitmapBeautied, alpha, red, green, blue);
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
     * Saves only under the same condition isFilterSavedValueEnable tests;
     * updateToBlackAndWhiteMode reads this key back when the saved-default toggle is on.
     */
    private void saveBeautyBorderValueToLocalSP(int value) {
        if ((mCurrentCropType == 1.04f ||
                mCurrentCropType == 1.01f ||
                mCurrentCropType == 1.02f ||
                mCurrentCropType == 1.03f) && mFilterType == 2) {
            SharedPreferencesUtil.putInt(ReEditPageActivity.this, "DEFAULT_BEAUTY_VALUE_BORDER", value);
        }
    }

    /**
     * Same gate as the border save; the stored value later yields both the threshold offset and
     * the background coefficient.
     */
    private void saveBeautyBackgroundValueToLocalSP(int value) {
        if ((mCurrentCropType == 1.04f ||
                mCurrentCropType == 1.01f ||
                mCurrentCropType == 1.02f ||
                mCurrentCropType == 1.03f) && mFilterType == 2) {
            SharedPreferencesUtil.putInt(ReEditPageActivity.this, "DEFAULT_BEAUTY_VALUE_BACKGROUND", value);
        }
    }

    /**
     * Same gate as the border save; the stored value is read back and mapped as 1 + value/150.
     */
    private void saveBeautyContractValueToLocalSP(int value) {
        if ((mCurrentCropType == 1.04f ||
                mCurrentCropType == 1.01f ||
                mCurrentCropType == 1.02f ||
                mCurrentCropType == 1.03f) && mFilterType == 2) {
            SharedPreferencesUtil.putInt(ReEditPageActivity.this, "DEFAULT_BEAUTY_VALUE_CONTRACT", value);
        }
    }

    // color为ARGB色彩
    private void updateSignatureColor(int color) {
        // Taps before an image is loaded are ignored; otherwise the colour is stored and
        // updateToBlackAndWhiteMode rebuilds from mBitmapOriginal.
        if (mBitmapOriginal == null) {
            return;
        }
        mHandWriteTextColor = color;
        updateToBlackAndWhiteMode();
    }

    /**
     * Rebuilds the filtered and preview bitmaps for the current filter code; isSetWaterMaker is
     * false for the first render in onCreate and true after crop or watermark changes. For codes
     * other than 0, setFilterBitmap handles the watermark itself.
     */
    private void initScannedData(boolean isSetWaterMaker) {
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);

        int filterType = mFilterType;
        // Cleared so setFilterBitmap's same-code check does not skip the rebuild for the code
        // stored before.
        mFilterType = 0;
        if (filterType != 0) {
            setFilterBitmap(filterType, true);
        } else {
            mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
            // With a colour set, the filtered copy itself is beautified at contrast 1 and
            // recoloured, and contrast is applied only to the preview copy below.
            if (mHandWriteTextColor != 0) {
                if (isBeautify) {
                    BitmapOperater.operationBeautify(mBitmapFiltred, mEnhanceBorder, mEnhanceBackground, 1f);
                }
                int alpha = (mHandWriteTextColor & 0xff000000) >>> 24;
                int red = (mHandWriteTextColor & 0xff0000) >> 16;
                int green = (mHandWriteTextColor & 0x00ff00) >> 8;
                int blue = (mHandWriteTextColor & 0x0000ff);
                BitmapOperater.changeBitmapColorExceptWhite(mBitmapFiltred, alpha, red, green, blue);
            }
            mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
            if (isBeautify) {
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
            }
            if (isSetWaterMaker && !TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        }
    }

    /**
     * Opens or closes the beauty panel, and a request matching the current state does nothing.
     * Opening first closes the filter panel, so at most one panel is logically open.
     */
    private void enableOrDisableBeautyBar(final boolean show) {

        if (isShowBeauty == show) {
            return;
        }

        if (show) {
            enableOrDisableFilterBar(false);
        }

        if (show) {
            if (mCurrentCropType == 1.02f) {
                // 颜色选择控件单独显示，需要先关闭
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

            buttomBeautyBar.setVisibility(View.VISIBLE);//打开美化界面
            AnimationUtil.animationShowPopBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                }
            });
        } else {
            AnimationUtil.animationHideBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                    buttomBeautyBar.setVisibility(View.GONE);//隐藏美化界面
                }
            });
        }
        // Equals show, because the guard above returned when they matched.
        isShowBeauty = !isShowBeauty;
    }

    /**
     * Opens or closes the filter panel, or the colour panel for crop type 1.02f; a request
     * matching the current state does nothing, and opening closes the beauty panel first.
     */
    private void enableOrDisableFilterBar(final boolean show) {

        if (isShowFilter == show) {
            return;
        }

        if (show) {
            enableOrDisableBeautyBar(false);
        }

        if (show) {
            // Also hides the beauty panel content if it is still VISIBLE when the filter panel
            // opens.
            if (llBottomBeautyBar.getVisibility() == View.VISIBLE) {
                AnimationUtil.animationHideBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBeautyBar.setVisibility(View.GONE);//隐藏美化界面
                    }
                });
            }

            if (mCurrentCropType == 1.02f) {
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
            // 要根据正在显示的颜色控件或filter控件来关闭
            if (mCurrentCropType == 1.02f) {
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
        OpenCVOperater.clear();
        BitmapUtils.recycleBitmap(mBitmapBeautiedByWhiteBlack);
        BitmapUtils.recycleBitmap(mBitmapOriginalReal);
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        CropCacheUtil.recycleSingleCardBitmap();
        if (mWatermarkDialog != null && mWatermarkDialog.isShowing()) {
            mWatermarkDialog.dismiss();
        }
    }

    /**
     * Runs on a worker thread from the tv_finish handler. It copies the most processed bitmap
     * still alive (beautified, then filtered, then original), converts it for crop type 1.01f to
     * an A4 page or A4 width based on radioButtonA4Size, and hands the result to CropCacheUtil.
     */
    private void saveBitmapToLocal() {
        Bitmap resultBitmap; // 副本：显示中的图不在子线程回收
        if (mBitmapBeautied != null && !mBitmapBeautied.isRecycled()) {
            resultBitmap = BitmapUtils.copyBitmap(mBitmapBeautied);
        } else if (mBitmapFiltred != null && !mBitmapFiltred.isRecycled()) {
            resultBitmap = BitmapUtils.copyBitmap(mBitmapFiltred);
        } else {
            resultBitmap = BitmapUtils.copyBitmap(mBitmapOriginal);
        }

        if (resultBitmap == null || resultBitmap.isRecycled()) {
            return;
        }

        Bitmap finalBitmap = null;

        if (mCurrentCropType == 1.01f) {
            if (radioButtonA4Size.isChecked()) {
                finalBitmap = BitmapUtils.drawScanedBitmapToA4(resultBitmap);
            } else {
                finalBitmap = BitmapUtils.adjustBitmapA4Width(resultBitmap);
            }
        }

        // The working copy is recycled whenever finalBitmap is a different object.
        if (finalBitmap != resultBitmap) {
            BitmapUtils.recycleBitmap(resultBitmap);
        }

        CropCacheUtil.setBitmapReEdit(finalBitmap);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the crop layout if it is shown; otherwise it asks before discarding
        // edits.
        if (mCropLayout.getVisibility() == View.VISIBLE) {
            mCropLayout.setVisibility(View.GONE);
        } else {
            showBackDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Filter buttons map to the codes listed at mFilterType; only black-and-white also calls
        // updateToBlackAndWhiteMode, which loads saved slider values when they are enabled.
        switch (v.getId()) {
            case R.id.bottomFilterOriginal:
                setFilterBitmap(0, false);
                break;
            case R.id.bottomFilterMagic:
                setFilterBitmap(3, false);
                break;
            case R.id.bottomFilterGray:
                setFilterBitmap(1, false);
                break;
            case R.id.bottomFilterWB:
                setFilterBitmap(2, false);
                updateToBlackAndWhiteMode();
                break;
            case R.id.bottomFilterRemoveShadow:
                setFilterBitmap(4, false);
                break;
            case R.id.bottomFilterBrightening:
                setFilterBitmap(5, false);
                break;
            case R.id.iv_back://返回
                showBackDialog();
                break;
            case R.id.layoutBottomBar://点整个空白区域关闭滤镜
                enableOrDisableFilterBar(false);
                break;
            case R.id.layoutBottomBeautyBar://点整个空白区域关闭美化
                enableOrDisableBeautyBar(false);
                break;
            case R.id.iv_filter://弹出滤镜
                enableOrDisableFilterBar(!isShowFilter);
                break;
            case R.id.iv_beauty://弹出美化
                enableOrDisableBeautyBar(!isShowBeauty);
                break;
            case R.id.iv_crop://裁剪
                enableOrDisableBeautyBar(false);
                enableOrDisableFilterBar(false);
                // Both panels close before leaving; code 1 marks this page as the crop source, and
                // 2 and 3 mark the front and back card files.
                goToCropPage(mJpegFilePath, 1);
                break;
            case R.id.iv_watermark://水印
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                showWatermarkDialog();
                break;
            case R.id.btn_crop_front:
                goToCropPage(CropCacheUtil.getFrontCardJpegFile(), 2);
                break;
            case R.id.btn_crop_back:
                goToCropPage(CropCacheUtil.getBackCardJpegFile(), 3);
                break;
            case R.id.iv_crop_back:
                hideImageCropView();
                break;
            case R.id.iv_crop_finish:
                hideImageCropView();
                break;
            case R.id.tv_finish://完成
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                // The visible loading view blocks showBackDialog while saving; the worker saves,
                // then the UI thread hides the view, returns RESULT_OK and finishes.
                loadingView.show(getResources().getString(R.string.loading_saving));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmapToLocal();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        });
                    }
                }).start();
                break;
            case R.id.tv_confirm:
                // Dismisses the guide and records IS_SHOWED_DOC_SCAN_GUIDE so the flag persists.
                findViewById(R.id.ll_guide_beauty_view).setVisibility(View.GONE);
                SharedPreferencesUtil.putBoolean(ReEditPageActivity.this, "IS_SHOWED_DOC_SCAN_GUIDE", true);
                break;
            case R.id.rl_enable_default_beauty:
                // Flips the stored saved-default flag and its icon; the stored values take effect
                // on the next updateToBlackAndWhiteMode call.
                boolean previousBeautyPoint = SharedPreferencesUtil.getBoolean(ReEditPageActivity.this, "ENABLE_USE_SAVE_DEFAULT_BEAUTY", false);
                SharedPreferencesUtil.putBoolean(ReEditPageActivity.this, "ENABLE_USE_SAVE_DEFAULT_BEAUTY", !previousBeautyPoint);
                iv_enable_default_beauty.setBackgroundResource(!previousBeautyPoint ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
                break;
            default:
                break;
        }
    }

    /**
     * A null or empty path is ignored; otherwise CropActivity starts with request code 1002, which
     * onActivityResult matches.
     */
    private void goToCropPage(String path, int from) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent mIntent = new Intent(ReEditPageActivity.this, CropActivity.class);
        mIntent.putExtra("reCropJpegType", from);
        mIntent.putExtra("reCropJpegPath", path);
        startActivityForResult(mIntent, 1002);
    }

    /**
     * True until the first successful crop return, which switches the filter to code 4 whatever
     * code was chosen before.
     */
    boolean isFirstToCrop = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the crop request reloads; a cancelled crop leaves the
        // current image as it was.
        if (requestCode == 1002 &&
                resultCode == RESULT_OK) {

            if (isFirstToCrop) {
                mFilterType = 4;
                isFirstToCrop = false;
            }

            // A copy is passed because loadScannedBitmap may recycle the bitmap it receives.
            loadScannedBitmap(BitmapUtils.copyBitmap(CropCacheUtil.getSingleCardBitmap()));//取到重新规格后的图
            // 改变了规格后，需要重新加工下
            // 根据是否之前选择了黑白模式结构体
            if (mFilterType == 2 || isFilterSavedValueEnable()) {
                updateToBlackAndWhiteMode();
            } else {
                initScannedData(true);
            }
        }
    }

    private void hideImageCropView() {
        mCropLayout.setVisibility(View.GONE);
    }

    private void showImageCropView() {
        mCropLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the filter code and rebuilds mBitmapFiltred and the preview; it does nothing
     * without a source bitmap or when the code is unchanged. Codes 0 and 2 filter from
     * mBitmapOriginalReal, the rest from the cached black-and-white image.
     */
    private void setFilterBitmap(int filterType, boolean isAutoBeauty) {
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
            return;
        }

        if (mFilterType == filterType) {
            return;
        }

        if (filterType == 2) {
            // Contrast controls are hidden in black-and-white mode and shown for every other code.
            findViewById(R.id.tv_contract_title).setVisibility(View.GONE);
            findViewById(R.id.rl_contract_seekbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_contract_title).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_contract_seekbar).setVisibility(View.VISIBLE);
        }

        if (filterType == 2 || filterType == 0) {
            // 黑白或原图模式，bitmapOriginal应该为Real，因为黑白算法会在内部处理
            mBitmapOriginal = mBitmapOriginalReal;
        } else {
            // 切换其他模式，先使用黑白美化后的图作为BitmapOriginal
            updateBeautyBitmapByBlackAndWhiteMode();
            mBitmapOriginal = mBitmapBeautiedByWhiteBlack;
        }

        mFilterType = filterType;

        filterBorderOriginal.setVisibility(mFilterType == 0 ? View.VISIBLE : View.GONE);
        filterBorderMagic.setVisibility(mFilterType == 3 ? View.VISIBLE : View.GONE);
        filterBorderGray.setVisibility(mFilterType == 1 ? View.VISIBLE : View.GONE);
        filterBorderWB.setVisibility(mFilterType == 2 ? View.VISIBLE : View.GONE);
        filterBorderRemoveShadow.setVisibility(mFilterType == 4 ? View.VISIBLE : View.GONE);
        filterBorderBrightneing.setVisibility(mFilterType == 5 ? View.VISIBLE : View.GONE);

        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        // ScanActivity.instance() supplies the gray, magic and brightening filters; codes 2 and 4
        // start from a plain copy, and any unknown code falls back to 0.
        switch (mFilterType) {
            case 2:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                break;
            case 1:
                mBitmapFiltred = ScanActivity.instance().getGrayBitmapByMatrix(mBitmapOriginal);
                break;
            case 4:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                break;
            case 3:
                mBitmapFiltred = ScanActivity.instance().getMagicColorBitmap(mBitmapOriginal);
                break;
            case 5:
                mBitmapFiltred = ScanActivity.instance().getBrighteningBitmapByMatrix(mBitmapOriginal);
                break;
            default:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                mFilterType = 0;
                break;
        }

        // With auto-beauty requested and beauty active, the stored coefficients are reapplied;
        // otherwise the sliders reset and the preview shows mBitmapFiltred or a watermarked copy
        // of it.
        if (isAutoBeauty && isBeautify) {
            BitmapUtils.recycleBitmap(mBitmapBeautied);
            mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
            BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhanceBackground, mEnhanceContrast);
            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        } else {
            resetBeautyStatus();
            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                mIvPreview.setImageBitmap(mBitmapBeautied);
            } else {
                mIvPreview.setImageBitmap(mBitmapFiltred);
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                // saveBitmapToLocal checks for null here and then uses mBitmapFiltred.
                mBitmapBeautied = null;
            }
        }

        findViewById(R.id.rl_enable_default_beauty).setVisibility(isFilterSavedValueEnable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores neutral coefficients; setProgress(0) reaches the listeners only when a value
     * actually changes, and they render only while the beauty panel is visible.
     */
    private void resetBeautyStatus() {
        isBeautify = false;
        mEnhanceContrast = 1;
        tvContrastValue.setText("0%");
        mSeek_contrast.setProgress(0);

        mEnhanceBackground = 100;
        mSeek_enhanceBackground_White.setProgress(0);
        tvEnhanceBackgroundValue.setText("0%");

        mEnhanceBorder = 0;
        mSeek_enhanceBorder_White.setProgress(0);
        tvEnhanceBorderValue.setText("0%");
    }

    /**
     * The dialog is created once and reused; confirming stores the text and re-renders via
     * updateToBlackAndWhiteMode in black-and-white mode, or initScannedData(true) otherwise.
     */
    private void showWatermarkDialog() {
        if (mWatermarkDialog == null) {
            mWatermarkDialog = new WatermarkDialog(this);
            mWatermarkDialog.setBtnClickLstener(new WatermarkDialog.OnClickListener() {
                @Override
                public void onConfirm(String str) {
                    mWaterMarkString = str;
                    if (mFilterType == 2 || isFilterSavedValueEnable()) {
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
     * Asks before leaving; it does nothing while saving or while the dialog is already showing,
     * and confirming finishes without setting a result here.
     */
    private void showBackDialog() {
        if (loadingView.getVisibility() == View.VISIBLE) { // 加载中不能退出
            return;
        }
        if (mDialog != null && mDialog.isShowing()) { // 如果弹框未关闭，重复点击的话不再弹出
            return;
        }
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
                finish();
            }
        });
        mDialog.setThridBtnText(null, null);
        mDialog.setCancelable(false);
        mDialog.show();
    }


}
