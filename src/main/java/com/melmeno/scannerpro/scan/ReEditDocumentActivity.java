/*
 * Hosts a second editing pass over one scanned page loaded from a JPEG path, offering colour
 * filters, beauty sliders, a text watermark, re-cropping and a choice of A4 output. The image is
 * kept as three bitmaps in a chain: the original, a filtered copy made from it, and a beautified
 * copy made from the filtered one. Every edit rebuilds the later links from a fresh copy of the
 * earlier one, so the preview shows either the filtered or the beautified bitmap. The filter bar
 * and the beauty bar are mutually exclusive sliding panels. Finishing hands the chosen bitmap back
 * through CropCacheUtil and returns RESULT_OK to the caller.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.scanlibrary.ScanActivity;
import com.scanlibrary.nativelib.BitmapOperater;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.dialog.WatermarkDialog;
import com.melmeno.scannerpro.util.CropCacheUtil;

import java.io.File;

public class ReEditDocumentActivity extends Activity implements View.OnClickListener {

    /**
     * Selected filter code: 0 original, 1 gray, 2 black-and-white, 3 magic colour, 4 shadow
     * removal, 5 brightening, matching the cases in onClick and setFilterBitmap.
     */
    private int mFilterType = 0;
    private int mEnhanceBorder = 0;
    /**
     * Whiten strength in the range 0 to 1 (progress divided by max). The 100 here never takes
     * effect because onCreate calls resetBeautyStatus, which sets it to 0.
     */
    private float mEnhance = 100;
    /**
     * Contrast factor in the range 1 to 2, computed as 1 plus progress divided by max. A value of
     * 1 corresponds to progress 0.
     */
    private float mContrast = 1;
    /**
     * True once any slider has changed the image. It tells rebuilds in initScannedData and
     * setFilterBitmap whether to reapply the beauty parameters.
     */
    private boolean isBeautify;

    private ImageView mIvBackButton;
    private ImageView mIvPreview;
    private TextView tvContrastValue;
    private TextView tvEnhanceValue;
    private TextView tvEnhanceBorderValue;
    /**
     * The outer layout*BottomBar views toggle visibility and take clicks that close their panel,
     * while the inner ll* views are the ones that get animated.
     */
    private View llBottomBar;
    private View buttomBar;
    private View buttomBeautyBar;
    private View llBottomBeautyBar;
    private ScannerLoadingView loadingView;
    /**
     * Selection outlines under the filter thumbnails. setFilterBitmap keeps at most one of them
     * visible.
     */
    private View filterBorderOriginal;
    private View filterBorderMagic;
    private View filterBorderGray;
    private View filterBorderWB;
    private View filterBorderRemoveShadow;
    private View filterBorderBrightneing;

    private RadioButton radioButtonA4Size;

    private SeekBar mSeek_contrast;
    private SeekBar mSeek_enhanceWhite;
    private SeekBar mSeek_enhanceBorder_White;

    private WatermarkDialog mWatermarkDialog;
    private MtgUIDialog mDialog;

    /**
     * Decoded from mJpegFilePath, then replaced by the cropped bitmap after CropActivity returns.
     * This is the base every rebuild starts from.
     */
    private Bitmap mBitmapOriginal;
    /**
     * Output of the current filter applied to mBitmapOriginal. Null or recycled until the first
     * rebuild.
     */
    private Bitmap mBitmapFiltred;
    /**
     * A copy of mBitmapFiltred with beauty and/or watermark drawn on it. Set to null when neither
     * applies, so the preview and saving fall back to mBitmapFiltred.
     */
    private Bitmap mBitmapBeautied;

    private String mJpegFilePath;
    /**
     * Empty or null means no watermark is drawn. It is set only through the watermark dialog.
     */
    private String mWaterMarkString;

    /**
     * Logical open state of each panel. It flips right away, even though the view is set GONE only
     * when the hide animation ends.
     */
    private boolean isShowBeauty = false;
    private boolean isShowFilter = false;


    /**
     * The steps run in this order because initScannedData needs both the bitmap and the preview
     * view. resetBeautyStatus runs after the listeners are attached, and its setProgress(0) calls
     * exit early because the beauty bar is still GONE.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_edit_document);
        initData();
        initView();
        initScannedData(false);
        initListener();
        resetBeautyStatus();
    }

    private void initData(){
        Intent intent = getIntent();
        // The launching intent must carry this extra, because a null path makes new File throw
        // before any decoding happens.
        mJpegFilePath = intent.getStringExtra("reEditImageFilePath");
        mBitmapOriginal = BitmapUtils.getBitmapFromFile(new File(mJpegFilePath), false);
    }

    private void initView() {
        mIvBackButton = (ImageView) findViewById(R.id.iv_back);
        mIvPreview = (ImageView) findViewById(R.id.iv_preview_View);
        tvContrastValue = (TextView) findViewById(R.id.tv_contrast_value);
        tvEnhanceValue = (TextView) findViewById(R.id.tv_enhance_white_value);
        tvEnhanceBorderValue = (TextView) findViewById(R.id.tv_enhance_white_border_value);
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_layout);
        llBottomBar = findViewById(R.id.llBottomBar);
        buttomBar = findViewById(R.id.layoutBottomBar);
        buttomBeautyBar = findViewById(R.id.layoutBottomBeautyBar);
        llBottomBeautyBar = findViewById(R.id.llBottomBeautyBar);
        filterBorderOriginal = findViewById(R.id.iv_filter_border_original);
        filterBorderMagic = findViewById(R.id.iv_filter_border_magic);
        filterBorderGray = findViewById(R.id.iv_filter_border_gray);
        filterBorderWB = findViewById(R.id.iv_filter_border_wb);
        filterBorderRemoveShadow = findViewById(R.id.iv_filter_border_remove_shadow);
        filterBorderBrightneing = findViewById(R.id.iv_filter_border_Brightening);
        radioButtonA4Size = (RadioButton) findViewById(R.id.radioButtonA4Size);

        mSeek_contrast = (SeekBar) findViewById(R.id.seek_contrast);
        mSeek_enhanceWhite = (SeekBar) findViewById(R.id.seek_enhance_white);
        mSeek_enhanceBorder_White = (SeekBar) findViewById(R.id.seek_enhance_border_white);

        // Both panels start hidden. The icons in onClick open them.
        buttomBar.setVisibility(View.GONE);
        buttomBeautyBar.setVisibility(View.GONE);

        // show guide
        if(!SharedPreferencesUtil.getBoolean(this, "IS_SHOWED_DOC_SCAN_GUIDE", false)){
            findViewById(R.id.ll_guide_beauty_view).setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        llBottomBeautyBar.setOnClickListener(this);

        mIvBackButton.setOnClickListener(this);
        // Taps on the outer panel containers close their panel (see the layoutBottomBar cases in
        // onClick).
        findViewById(R.id.layoutBottomBar).setOnClickListener(this);
        findViewById(R.id.layoutBottomBeautyBar).setOnClickListener(this);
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

        mSeek_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label always shows the slider position as a percentage. For example,
                // progress 50 of max 100 shows "50%".
                tvContrastValue.setText((int) (((float) progress / mSeek_contrast.getMax()) * 100) + "%");
                // Programmatic resets happen while the panel is hidden, and this check stops them
                // from redrawing the image.
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null || mBitmapOriginal.isRecycled() ||
                        mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
                    return;
                }
                isBeautify = true;
                // Each change starts again from a fresh copy of the filtered bitmap, so the
                // adjustments never pile up across moves. The old beautified bitmap is recycled
                // first to free its memory.
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                // For example, progress 50 of max 100 gives mContrast = 0.5 + 1 = 1.5. The other
                // two current values go to operationBeautify together with it.
                mContrast = ((float) progress / mSeek_contrast.getMax()) + 1;
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhance, mContrast);
                // The watermark is drawn after beautifying, so the adjustments do not alter the
                // text.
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

        mSeek_enhanceWhite.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This label uses the raw progress, while mEnhance below stores the normalised
                // fraction.
                tvEnhanceValue.setText(progress + "%");
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null || mBitmapOriginal.isRecycled() ||
                        mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
                    return;
                }
                // The flow matches the contrast listener: guard, copy the filtered bitmap,
                // beautify, watermark, show.
                isBeautify = true;
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                // For example, progress 30 of max 100 gives mEnhance = 0.3.
                mEnhance = (float) progress / mSeek_enhanceWhite.getMax();

                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhance, mContrast);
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

        mSeek_enhanceBorder_White.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvEnhanceBorderValue.setText(progress + "%");
                if (buttomBeautyBar.getVisibility() == View.GONE) {
                    return;
                }
                if (mBitmapOriginal == null || mBitmapOriginal.isRecycled() ||
                        mBitmapFiltred == null || mBitmapFiltred.isRecycled()) {
                    return;
                }
                isBeautify = true;
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);

                // Unlike the other two parameters, the border value is passed as the raw progress,
                // without normalising.
                mEnhanceBorder = progress;
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhance, mContrast);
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
     * Rebuilds the filtered and beautified bitmaps from mBitmapOriginal while keeping the current
     * filter, beauty settings and, when asked, the watermark. It is called at startup, after a
     * crop, and after a watermark is confirmed.
     */
    private void initScannedData(boolean addWaterMark) {
        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);

        // mFilterType is cleared first so that setFilterBitmap's same-type check does not skip the
        // work. For example, with type 3 selected, it becomes 0 and setFilterBitmap(3, true) then
        // runs the magic filter again.
        int tempType = mFilterType;
        mFilterType = 0;
        if (tempType != 0) {
            // On this path setFilterBitmap draws the watermark whenever the text is non-empty,
            // without regard to addWaterMark.
            setFilterBitmap(tempType, true);
        } else {
            mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
            mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
            if (isBeautify) {
                BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhance, mContrast);
            }
            if (addWaterMark && !TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        }
    }

    /**
     * Shows or hides the beauty panel with an animation and does nothing if it is already in the
     * requested state. Opening it first closes the filter panel; that call does not recurse back,
     * because it passes false.
     */
    private void enableOrDisableBeautyBar(boolean isShow) {
        if (isShowBeauty == isShow) {
            return;
        }
        if (isShow) {
            enableOrDisableFilterBar(false);
        }
        if (isShow) {
            // Checks whether the filter container is still shown, for example while its hide
            // animation is running, and slides it away.
            if (buttomBar.getVisibility() == View.VISIBLE) {
                AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBar.setVisibility(View.GONE);
                    }
                });
            }
            // The container becomes visible before the show animation starts so that the animated
            // view can be seen. When hiding, it becomes GONE only in onFinish, after the
            // slide-out.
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
        // The early return guarantees that isShow differs from the current state, so flipping the
        // flag leaves it equal to isShow.
        isShowBeauty = !isShowBeauty;
    }

    /**
     * Mirror of enableOrDisableBeautyBar for the filter panel. Opening it closes the beauty panel
     * first.
     */
    private void enableOrDisableFilterBar(boolean isShow) {
        if (isShowFilter == isShow) {
            return;
        }
        if (isShow) {
            enableOrDisableBeautyBar(false);
        }
        if (isShow) {
            if (llBottomBeautyBar.getVisibility() == View.VISIBLE) {
                AnimationUtil.animationHideBottom(llBottomBeautyBar, new AnimationUtil.onAnimationEndListener() {
                    @Override
                    public void onFinish() {
                        buttomBeautyBar.setVisibility(View.GONE);
                    }
                });
            }
            buttomBar.setVisibility(View.VISIBLE);
            AnimationUtil.animationShowPopBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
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
        isShowFilter = !isShowFilter;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three bitmaps and the cached crop bitmap are freed when the screen goes away.
        BitmapUtils.recycleBitmap(mBitmapOriginal);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        BitmapUtils.recycleBitmap(mBitmapBeautied);
        CropCacheUtil.recycleSingleCardBitmap();
        // The dialog is dismissed here so its window does not outlive the activity.
        if (mWatermarkDialog != null && mWatermarkDialog.isShowing()) {
            mWatermarkDialog.dismiss();
        }
    }

    /**
     * Picks the most processed bitmap that is still usable, in the order beautified, filtered,
     * original. It reshapes that bitmap for A4 and passes it back through CropCacheUtil rather
     * than through the result intent.
     */
    private void saveBitmapAndBack() {
        Bitmap mBitmap;
        if (mBitmapBeautied != null && !mBitmapBeautied.isRecycled()) {
            mBitmap = mBitmapBeautied;
        } else if (mBitmapFiltred != null && !mBitmapFiltred.isRecycled()) {
            mBitmap = mBitmapFiltred;
        } else {
            mBitmap = mBitmapOriginal;
        }
        // If no usable bitmap exists, nothing is stored and no result is set, so the caller sees
        // the default RESULT_CANCELED once the activity finishes.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            if (radioButtonA4Size.isChecked()) {
                mBitmap = BitmapUtils.drawScanedBitmapToA4(mBitmap);
            }else{
                mBitmap = BitmapUtils.adjustBitmapA4Width(mBitmap);
            }
            CropCacheUtil.setBitmapReEdit(mBitmap);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the discard confirmation and does not close the screen directly.
        showBackDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                showBackDialog();
                break;
            case R.id.tv_finish:
                // Both panels close before saving, and the loading view that appears makes
                // showBackDialog ignore back presses until it is hidden.
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                loadingView.show(getResources().getString(R.string.loading_saving));
                // saveBitmapAndBack runs off the UI thread, and the runnable then hides the
                // loading view and finishes on the UI thread whether or not a bitmap was saved.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmapAndBack();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                finish();
                            }
                        });

                    }
                }).start();
                break;
            case R.id.iv_filter:
                enableOrDisableFilterBar(!isShowFilter);
                break;
            case R.id.iv_beauty:
                enableOrDisableBeautyBar(!isShowBeauty);
                break;
            case R.id.iv_crop:
                enableOrDisableBeautyBar(false);
                enableOrDisableFilterBar(false);
                goToCropPage(mJpegFilePath, 1);
                break;
            case R.id.iv_watermark:
                enableOrDisableFilterBar(false);
                enableOrDisableBeautyBar(false);
                showWatermarkDialog();
                break;
            // The order of these buttons differs from the numeric filter codes. For example, Magic
            // maps to 3 and Gray maps to 1.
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
                break;
            case R.id.bottomFilterRemoveShadow:
                setFilterBitmap(4, false);
                break;
            case R.id.bottomFilterBrightening:
                setFilterBitmap(5, false);
                break;

            case R.id.tv_confirm:
                findViewById(R.id.ll_guide_beauty_view).setVisibility(View.GONE);
                SharedPreferencesUtil.putBoolean(this, "IS_SHOWED_DOC_SCAN_GUIDE", true);
                break;
            // Registering a listener makes the guide overlay clickable, so taps on it are consumed
            // here and do not reach the controls underneath.
            case R.id.ll_guide_beauty_view:
                break;
            case R.id.layoutBottomBar:
                enableOrDisableFilterBar(false);
                break;
            case R.id.layoutBottomBeautyBar:
                enableOrDisableBeautyBar(false);
                break;
        }
    }

    /**
     * An empty path does nothing. Otherwise the page is opened in CropActivity, and request code
     * 1002 lets onActivityResult recognise the reply.
     */
    private void goToCropPage(String filePath, int id) {
        if(TextUtils.isEmpty(filePath)){
            return;
        }
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("reCropJpegType",id);
        intent.putExtra("reCropJpegPath", filePath);
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            BitmapUtils.recycleBitmap(mBitmapOriginal);
            // The cropped bitmap comes from CropCacheUtil, not from the intent. The old original
            // is recycled before it is replaced.
            mBitmapOriginal = CropCacheUtil.getSingleCardBitmap();
            // true keeps the existing watermark on the rebuilt cropped image.
            initScannedData(true);
        }
    }

    /**
     * Replaces mBitmapFiltred with the output of filter type, and does nothing when there is no
     * usable original or the type is already selected. When isLastStatusNeedShow is true and
     * beauty is active, the beauty is reapplied. Otherwise the sliders reset, so a user's filter
     * change drops any beauty.
     */
    private void setFilterBitmap(int type, boolean isLastStatusNeedShow) {
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) {
            return;
        }
        if (mFilterType == type) {
            return;
        }
        // Stored before processing so that the guard above stops a repeated tap on the same
        // filter.
        mFilterType = type;

        filterBorderOriginal.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        filterBorderMagic.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        filterBorderGray.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        filterBorderWB.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        filterBorderRemoveShadow.setVisibility(type == 4 ? View.VISIBLE : View.GONE);
        filterBorderBrightneing.setVisibility(type == 5 ? View.VISIBLE : View.GONE);

        BitmapUtils.recycleBitmap(mIvPreview);
        BitmapUtils.recycleBitmap(mBitmapFiltred);
        switch (type) {
            // Also handles any unknown code. For example, type 7 copies the original, sets
            // mFilterType back to 0, and hides every outline, because none of them matches 7.
            default:
                mBitmapFiltred = BitmapUtils.copyBitmap(mBitmapOriginal);
                mFilterType = 0;
                break;
            case 1:
                mBitmapFiltred = ScanActivity.instance().getGrayBitmapByMatrix(mBitmapOriginal);
                break;
            case 2:
                mBitmapFiltred = ScanActivity.instance().getBWBitmapByMatrix(mBitmapOriginal);
                break;
            case 3:
                mBitmapFiltred = ScanActivity.instance().getMagicColorBitmap(mBitmapOriginal);
                break;
            case 4:
                mBitmapFiltred = ScanActivity.instance().getShadowBitmapByMatrix(mBitmapOriginal);
                break;
            case 5:
                mBitmapFiltred = ScanActivity.instance().getBrighteningBitmapByMatrix(mBitmapOriginal);
                break;
        }
        // Only rebuilds from initScannedData pass true here, which keeps the user's beauty
        // settings across a crop or a watermark change.
        if (isLastStatusNeedShow && isBeautify) {
            BitmapUtils.recycleBitmap(mBitmapBeautied);
            mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
            BitmapOperater.operationBeautify(mBitmapBeautied, mEnhanceBorder, mEnhance, mContrast);
            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
            }
            mIvPreview.setImageBitmap(mBitmapBeautied);
        } else {
            resetBeautyStatus();
            // Even without beauty, the watermark needs its own copy so that mBitmapFiltred stays
            // free of text.
            if (!TextUtils.isEmpty(mWaterMarkString)) {
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                mBitmapBeautied = BitmapUtils.copyBitmap(mBitmapFiltred);
                BitmapUtils.setWaterMark(mBitmapBeautied, mWaterMarkString);
                mIvPreview.setImageBitmap(mBitmapBeautied);
            } else {
                mIvPreview.setImageBitmap(mBitmapFiltred);
                BitmapUtils.recycleBitmap(mBitmapBeautied);
                // Set to null so that saveBitmapAndBack falls back to mBitmapFiltred.
                mBitmapBeautied = null;
            }
        }
    }

    /**
     * Puts each beauty parameter back to the value that progress 0 gives, which is contrast 1,
     * whiten 0 and border 0. The labels are set directly as well, because the listeners may not
     * run.
     */
    private void resetBeautyStatus() {
        isBeautify = false;

        mContrast = 1;
        tvContrastValue.setText("0%");
        mSeek_contrast.setProgress(0);

        mEnhance = 0;
        mSeek_enhanceWhite.setProgress(0);
        tvEnhanceValue.setText("0%");

        mEnhanceBorder = 0;
        mSeek_enhanceBorder_White.setProgress(0);
        tvEnhanceBorderValue.setText("0%");
    }

    private void showWatermarkDialog() {
        // The dialog is created once and reused, so its listener is attached only once.
        if (mWatermarkDialog == null) {
            mWatermarkDialog = new WatermarkDialog(this);
            mWatermarkDialog.setBtnClickLstener(new WatermarkDialog.OnClickListener() {
                @Override
                public void onConfirm(String watermark) {
                    mWaterMarkString = watermark;
                    // The image is rebuilt from the original, so changing the text replaces the
                    // old watermark instead of drawing over it.
                    initScannedData(true);
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mWatermarkDialog.show();
        mWatermarkDialog.showSoftKeyboard();
    }

    private void showBackDialog(){
        // Back is ignored while the loading view shows, so the save in progress cannot be
        // interrupted.
        if (loadingView.getVisibility() == View.VISIBLE){
            return;
        }
        // A new dialog is built only when none is currently showing, which prevents stacked copies
        // after repeated back presses.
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
                    // Finishing here sets no result, so the caller gets RESULT_CANCELED and the
                    // edits are dropped.
                    finish();
                }
            });
            mDialog.setThridBtnText(null, null);
            mDialog.setCancelable(false);
            mDialog.show();
        }
    }
}
