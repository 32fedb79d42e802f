/*
 * Turns a gallery photo into a cropped ID photo on a solid background and lets the user retouch
 * face shape, eyes and skin before export. onCreate starts an async chain: person segmentation
 * cuts out the foreground, a first face detection places the crop window at the chosen ID-photo
 * ratio, the crop is drawn over the background colour, and a second face detection on that
 * composite gives the key points the shape and eye effects use. After that, every slider move,
 * effect switch or colour change rebuilds images from three shared bitmaps: the cropped cut-out,
 * an intermediate holding every effect except the one being edited, and the on-screen preview. Any
 * empty or failed step hides the loading view and shows a dialog that closes the screen.
 */
package com.melmeno.scannerpro.idphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.ml.common.base.SmartLog;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.beauty.BeautyFaceKit;
import com.melmeno.scannerpro.idphoto.beauty.MagnifyEyeKit;
import com.melmeno.scannerpro.idphoto.beauty.SmallFaceKit;
import com.melmeno.scannerpro.idphoto.camera.IDPhotoConstant;
import com.melmeno.scannerpro.idphoto.util.BitmapUtilsIDPhoto;
import com.melmeno.scannerpro.idphoto.util.IDPhotoManager;

import java.io.IOException;
import java.util.List;

/**
 * Owns every bitmap it creates and recycles each one when it is replaced or in onDestroy; the
 * bitmap handed to the export screen is a separate copy made at export time.
 */
public class IDPhotoCutActivity extends AppCompatActivity {

    private static String TAG = IDPhotoCutActivity.class.getSimpleName();

    /**
     * Codes for the effect the single seek bar is editing, kept in mCurrentBeautyType. The first
     * five are shape and eye effects whose slider is neutral at 25; the last two are skin effects
     * whose level grows in proportion to the slider from 0.
     */
    public static final int FACE_BEAUTY_SMALL = 1;
    public static final int FACE_BEAUTY_MINI = 2;
    public static final int FACE_BEAUTY_JAW = 3;
    public static final int FACE_BEAUTY_EYE_LEFT = 4;
    public static final int FACE_BEAUTY_EYE_RIGHT = 5;
    public static final int FACE_BEAUTY_SKIN_SMOOTH = 6;
    public static final int FACE_BEAUTY_SKIN_WHITE = 7;

    /**
     * Seek bar maximum. The shape and eye effects treat half of it, 25, as neutral, so their shown
     * percentage runs from -100% at 0 to +100% at 50.
     */
    public static final int MAX_BEAUTY_PROGRESS = 50;
    /**
     * Default skin slider positions, restored by initBeautyFace: 23 maps to a smoothing level of
     * 23 / 50 * 10 = 4.6, and 18 to a whitening level of 18 / 50 = 0.36.
     */
    public static final int DEF_SKIN_SMOOTH = 23;
    public static final int DEF_SKIN_WHITE = 18;

    //证件照尺寸比例
    private float mCurrentPhotoSizeScale;

    //原始图片
    private Bitmap mForegroundBitmap;

    //作为操作临时处理的美化图片，经过多次操作后在该图片基础上美颜
    private Bitmap mBitmapToOperate;

    //实时展示的图片，预览图
    private Bitmap mBitmapTempShow;

    /**
     * One slider serves all seven effects; its meaning follows mCurrentBeautyType, and each
     * effect's last position is kept in its own progress field so switching back restores it.
     */
    private SeekBar mSeekBarBeauty;
    private TextView tvBeautyProgress;

    /**
     * Effect the slider currently edits; it also chooses which rebuild refreshPreOperateBitmap
     * runs after a background colour change. Starts on skin smoothing, which matches the first
     * preview rendered after face detection.
     */
    private int mCurrentBeautyType = FACE_BEAUTY_SKIN_SMOOTH;

    /**
     * Last slider position per effect, 0 to 50. The three face-shape cases compare a new position
     * against these to choose the warp direction, and the effect rows move the bar back to them.
     */
    private int mSmallFaceProgress = 25;
    private int mMiniFaceProgress = 25;
    private int mJawFaceProgress = 25;
    private int mEyeLeftProgress = 25;
    private int mEyeRightProgress = 25;
    private int mSkinSmoothProgress = DEF_SKIN_SMOOTH;
    private int mSkinWhiteProgress = DEF_SKIN_WHITE;

    /**
     * Displays mBitmapTempShow, or the fully rendered bitmap just before export.
     */
    private ImageView preview;
    /**
     * Rows that select an effect to edit; each has a matching label that refreshBeautyTextView
     * highlights when that effect is selected.
     */
    private RelativeLayout relativeLayoutSkinSmoothFace;
    private RelativeLayout relativeLayoutSkinWhiteFace;
    private RelativeLayout relativeLayoutSmallFace;
    private RelativeLayout relativeLayoutMiniFace;
    private RelativeLayout relativeLayoutJawFace;
    private RelativeLayout relativeLayoutEyeLeft;
    private RelativeLayout relativeLayoutEyeRight;

    private TextView tv_skin_smooth;
    private TextView tv_skin_white;
    private TextView tv_face_thin;
    private TextView tv_face_small;
    private TextView tv_face_jaw;
    private TextView tv_left_eye;
    private TextView tv_right_eye;

    /**
     * Tool-tab labels; the beauty and background tab handlers set all three together, emphasising
     * the active one.
     */
    private TextView btnExport;
    private TextView btnBackground;
    private TextView btnBeauty;

    /**
     * Segmentation analyzer created in getForeGroundBitmap, stopped and set to null by
     * releaseAnalyzer, and stopped again in onDestroy if it is still set.
     */
    private MLImageSegmentationAnalyzer analyzer;
    private ScannerLoadingView loadingView;

    /**
     * Face analyzer shared by both detection passes; releaseAnalyzer stops and clears it, so each
     * pass obtains a fresh one from the factory.
     */
    private MLFaceAnalyzer faceAnalyzer;
    /**
     * First face from the detection on the cropped composite, so its key points are in the
     * coordinates of mForegroundBitmap, mBitmapToOperate and mBitmapTempShow. Null until that
     * detection succeeds; the shape, eye, rebuild and full-render methods all read its key points.
     */
    private MLFace mMLFace;

    /**
     * Effect strengths derived from slider positions: smoothing is progress / 50 * 10 (0 to 10),
     * whitening progress / 50 (0 to 1), and each eye level is the shown percentage * 4 / 100 (-4
     * to 4). Skin levels stay 0 until initBeautyFace sets them; eye levels stay 0 until an eye
     * slider moves.
     */
    private float mSkinSmoothLevel;
    private float mSkinWhiteLevel;
    private float mLeftSizeLevel;
    private float mRightSizeLevel;

    /**
     * Background colour drawn behind the cut-out; white at first, replaced by the three colour
     * buttons, and read by every rebuild and full render.
     */
    private int mDefaultBgColor = Color.WHITE;

    /**
     * Holds the face-shape warp state: the warp calls feed it, and getAllFaceBeautyBitmap draws
     * the warps so far onto whatever bitmap it is given. The rebuild methods call
     * getAllFaceBeautyBitmap without warping again, so earlier slider steps persist here between
     * calls.
     */
    private SmallFaceKit mSmallFaceKit = new SmallFaceKit();

    /**
     * Raised just before a programmatic setProgress on an effect switch, so the listener ignores
     * that one callback instead of applying an effect step; the listener lowers it again.
     */
    private boolean mIsCurrentChangedBeautyType = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_still_cut);

        // initView must run before initAction, which attaches listeners to the views initView
        // finds; the image work starts last so the loading view is already bound when it is shown.
        initData();
        initView();
        initAction();

        // Only starts the async chain from the photo IDPhotoManager holds; results arrive later in
        // the task callbacks.
        getForeGroundBitmap(IDPhotoManager.getInstance().getBitmapFromGallery());
    }

    /**
     * Runs person segmentation on the source photo. A non-null result continues to face detection;
     * a null result or a task failure releases the analyzer, hides the loading view and shows the
     * failure dialog.
     */
    private void getForeGroundBitmap(Bitmap bitmap) {
        loadingView.show("正在处理图像...");
        // Create a human image segmentation analyzer and use default configuration.
        MLImageSegmentationSetting setting = new MLImageSegmentationSetting.Factory()
                .setAnalyzerType(0)
                // 精准分割开关。
                .setExact(true)
                .create();
        // Kept in a field so that releaseAnalyzer and onDestroy can stop it.
        analyzer = MLAnalyzerFactory.getInstance().getImageSegmentationAnalyzer(setting);
        // Create an MLFrame object using the bitmap, which is the image data in bitmap format.
        MLFrame frame = new MLFrame.Creator().setBitmap(bitmap).create();

        Task<MLImageSegmentation> task = analyzer.asyncAnalyseFrame(frame);
        task.addOnSuccessListener(new OnSuccessListener<MLImageSegmentation>() {
            @Override
            public void onSuccess(MLImageSegmentation mlImageSegmentationResults) {
                // Segmentation success.
                if (null != mlImageSegmentationResults) {
                    // A mutable ARGB_8888 copy of the cut-out replaces the manager's photo, so the
                    // face pass, the crop and onDestroy's recycleBitmapFromGallery all work on
                    // this copy.
                    Bitmap foregroundBitmap = mlImageSegmentationResults.getForeground().copy(Bitmap.Config.ARGB_8888, true);
                    IDPhotoManager.getInstance().setBitmapFromGallery(foregroundBitmap);
                    // Release first, because releaseAnalyzer also clears faceAnalyzer, which
                    // calculateIDPhotoSize is about to assign.
                    releaseAnalyzer();
                    calculateIDPhotoSize(IDPhotoManager.getInstance().getBitmapFromGallery());
                } else {
                    releaseAnalyzer();
                    loadingView.hide();
                    showFailerDialog();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Segmentation failure.
                releaseAnalyzer();
                loadingView.hide();
                showFailerDialog();
            }
        });
    }

    /**
     * First face pass: it locates a face on the segmented photo only to place the crop window. Its
     * key points are in uncropped coordinates and are not kept; createFaceTransactor detects again
     * on the crop.
     */
    private void calculateIDPhotoSize(Bitmap bitmap) {
        faceAnalyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer();
        MLFrame mFrame = MLFrame.fromBitmap(bitmap);
        Task<List<MLFace>> task = faceAnalyzer.asyncAnalyseFrame(mFrame);

        task.addOnSuccessListener(new OnSuccessListener<List<MLFace>>() {
            @Override
            public void onSuccess(List<MLFace> mlFaces) {
                // Only the first face in the list is used; a null or empty list takes the same
                // path as a failure.
                if (mlFaces != null && mlFaces.size() > 0) {
                    MLFace mlFace = mlFaces.get(0);
                    // mForegroundBitmap becomes the cropped cut-out and is from here on the
                    // starting point of every rebuild and full render.
                    mForegroundBitmap = cropNewIDPhotoBitmap(mlFace, IDPhotoManager.getInstance().getBitmapFromGallery());
                    // Must come before createFaceTransactor, which assigns a new faceAnalyzer that
                    // this call would otherwise stop.
                    releaseAnalyzer();
                    // Initial intermediate: the crop drawn over the current background colour,
                    // with no effects applied yet.
                    mBitmapToOperate = getChangeBackgroundedBitmap(mDefaultBgColor);
                    // The warp kit is set up on the composite before mMLFace exists, so before any
                    // warp call can happen, and on a bitmap the same size as the ones its results
                    // are later drawn onto.
                    mSmallFaceKit.setVertsData(mBitmapToOperate);
                    createFaceTransactor(mBitmapToOperate);
                } else {
                    releaseAnalyzer();
                    loadingView.hide();
                    showFailerDialog();
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                releaseAnalyzer();
                loadingView.hide();
                showFailerDialog();
            }
        });
    }

    private void initData() {
        // The ratio is width divided by height, as cropNewIDPhotoBitmap divides a width by it to
        // get a height. It is read once here, and it must be positive for the crop to have a
        // usable size.
        mCurrentPhotoSizeScale = IDPhotoManager.getInstance().getCurrentIDPhotoSize();
    }

    /**
     * 根据证件照大小重新计算和获得新的证件照图片
     */
    private Bitmap cropNewIDPhotoBitmap(MLFace face, Bitmap bitmap) {
        int oeiginalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // The crop window is built around the face box from the first detection.
        Rect faceBorderRect = face.getBorder();
        // The window starts half a face above and half a face to the left of the face box, and
        // endX holds a width, not an edge: twice the face width, which centres the face
        // horizontally. For a box at left 200, top 300, 200 wide and 240 high: startY 180, startX
        // 100, width 400.
        int startY = faceBorderRect.top - faceBorderRect.height() / 2;
        int startX = faceBorderRect.left - faceBorderRect.width() / 2;
        int endX = faceBorderRect.width() * 2;

        int oeiginalIDPhotoWidth;
        int originalIDPhotoHeight;

        // Only the top edge is clamped here; the height is derived from the width further down and
        // trimmed there if needed.
        if (startY < 0) {
            startY = 0;
        }
        // When half a face does not fit on the left, the window starts at 0 and its width becomes
        // the face width plus twice the left margin, which keeps the face centred: with left 60
        // and width 200 the window is 320 wide, centred on x 160 like the face.
        if (startX < 0) {
            startX = 0;
            endX = faceBorderRect.width() + faceBorderRect.left * 2;
        }

        // Keep the crop area inside the source bitmap
        if (endX > oeiginalWidth - startX) {
            endX = oeiginalWidth - startX;
        }
        oeiginalIDPhotoWidth = endX;
        // Height follows from the ratio: a 400-pixel width with ratio 0.75 gives (int) 533.3 =
        // 533.
        originalIDPhotoHeight = (int) (oeiginalIDPhotoWidth / mCurrentPhotoSizeScale);

        // If the window would run past the bottom, the height shrinks to what remains and the
        // width is recomputed from the ratio. Continuing with a 700-pixel-high photo and startY
        // 180: height 520, width 520 * 0.75 = 390, and startX moves right by (400 - 390) / 2 = 5
        // to 105.
        if (originalIDPhotoHeight > originalHeight - startY) {
            originalIDPhotoHeight = originalHeight - startY;
            // 高度被截短时宽度按证件照比例收窄，中线基本不变
            endX = (int) (originalIDPhotoHeight * mCurrentPhotoSizeScale);
            startX += (oeiginalIDPhotoWidth - endX) / 2;
        }
        Log.d(TAG, "重新计算并裁剪后的证件照尺寸：" + endX + " * " + originalIDPhotoHeight);
        // The clamps above keep the window's right edge at or before the photo's width and its
        // bottom edge at or before its height, including after the width shrink, since the shift
        // is half the amount removed.
        return Bitmap.createBitmap(
                bitmap,
                startX,
                startY,
                endX,
                originalIDPhotoHeight);


    }


    /**
     * Only binds views; the back arrow closes the screen without exporting anything.
     */
    private void initView() {
        tv_skin_smooth = findViewById(R.id.tv_skin_smooth);
        tv_skin_white = findViewById(R.id.tv_skin_white);
        tv_face_thin = findViewById(R.id.tv_face_thin);
        tv_face_small = findViewById(R.id.tv_face_small);
        tv_face_jaw = findViewById(R.id.tv_face_jaw);
        tv_left_eye = findViewById(R.id.tv_left_eye);
        tv_right_eye = findViewById(R.id.tv_right_eye);

        btnBackground = findViewById(R.id.tv_background);
        btnBeauty = findViewById(R.id.tv_beauty);
        btnExport = findViewById(R.id.tv_export);

        loadingView = findViewById(R.id.loading_view);

        relativeLayoutSkinSmoothFace = findViewById(R.id.rl_skin_smooth_face);
        relativeLayoutSkinWhiteFace = findViewById(R.id.rl_skin_white_face);
        relativeLayoutSmallFace = findViewById(R.id.rl_small_face);
        relativeLayoutMiniFace = findViewById(R.id.rl_mini_face);
        relativeLayoutJawFace = findViewById(R.id.rl_jaw_face);
        relativeLayoutEyeLeft = findViewById(R.id.rl_left_eye_face);
        relativeLayoutEyeRight = findViewById(R.id.rl_right_eye_face);
        preview = findViewById(R.id.previewPane);
        mSeekBarBeauty = findViewById(R.id.seek_bar_face_beauty);
        tvBeautyProgress = findViewById(R.id.tv_progress);

        // finish() leads to onDestroy, which recycles this screen's bitmaps and the manager's
        // gallery photo.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Wires the shared seek bar, the seven effect rows, the three tool tabs and the three
     * background colours; none of these handlers render anything until the face pass has set
     * mMLFace and the bitmaps.
     */
    private void initAction() {
        // The bar starts at 25, the neutral position, until initBeautyFace moves it to the
        // skin-smoothing default after face detection.
        mSeekBarBeauty.setMax(MAX_BEAUTY_PROGRESS);
        mSeekBarBeauty.setProgress(mSmallFaceProgress);
        mSeekBarBeauty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Swallows the single callback caused by an effect row's setProgress, so switching
                // effects only moves the bar and does not apply a step.
                if (mIsCurrentChangedBeautyType) {
                    mIsCurrentChangedBeautyType = false;
                    return;
                }
                // Percentage for the shape and eye effects, computed in integer arithmetic: 40
                // shows (15 * 100 / 25) = 60% and 10 shows -60%. The two skin cases overwrite this
                // text below.
                tvBeautyProgress.setText(((progress - 25) * 100 / 25) + "%");

                // Each shape callback applies exactly one warp step in the direction the bar moved
                // relative to the stored position; how far the bar moved does not change the
                // step's size.
                switch (mCurrentBeautyType) {
                    case FACE_BEAUTY_SMALL:
                        // A higher value calls the inward method and anything else the outward
                        // one; the mini and jaw cases follow the same pattern.
                        if (progress > mSmallFaceProgress) {
                            beautySmallFace(mMLFace);
                        } else {
                            beautySmallFaceBig(mMLFace);
                        }
                        // Stored after the warp, so the next callback compares against this
                        // position.
                        mSmallFaceProgress = progress;
                        break;
                    case FACE_BEAUTY_MINI:
                        if (progress > mMiniFaceProgress) {
                            beautyMiniFace(mMLFace);
                        } else {
                            beautyMiniFaceBig(mMLFace);
                        }
                        mMiniFaceProgress = progress;
                        break;
                    case FACE_BEAUTY_JAW:
                        if (progress > mJawFaceProgress) {
                            beautyJawLong(mMLFace);
                        } else {
                            beautyJawShort(mMLFace);
                        }
                        mJawFaceProgress = progress;
                        break;
                    case FACE_BEAUTY_EYE_LEFT:
                        mEyeLeftProgress = progress;
                        // Both eye levels are recomputed from their stored positions so beautyEye
                        // gets the current pair: left at 31 gives (6 * 100 / 25) = 24, then 24 * 4
                        // / 100 = 0.96.
                        mLeftSizeLevel = ((mEyeLeftProgress - 25) * 100 / 25) * 4.0f / 100.0f;
                        mRightSizeLevel = ((mEyeRightProgress - 25) * 100 / 25) * 4.0f / 100.0f;
                        beautyEye(mMLFace);
                        break;
                    case FACE_BEAUTY_EYE_RIGHT:
                        mEyeRightProgress = progress;
                        mLeftSizeLevel = ((mEyeLeftProgress - 25) * 100 / 25) * 4.0f / 100.0f;
                        mRightSizeLevel = ((mEyeRightProgress - 25) * 100 / 25) * 4.0f / 100.0f;
                        beautyEye(mMLFace);
                        break;
                    case FACE_BEAUTY_SKIN_SMOOTH:
                        // Skin effects count from 0, so 23 shows (int) 46.0 = 46% and sets a
                        // smoothing level of 4.6.
                        tvBeautyProgress.setText((int) (progress / 50.0f * 100) + "%");
                        mSkinSmoothProgress = progress;
                        mSkinSmoothLevel = (progress / 50.0f) * 10;
                        beautySkinSmooth(mMLFace);
                        break;
                    case FACE_BEAUTY_SKIN_WHITE:
                        tvBeautyProgress.setText((int) (progress / 50.0f * 100) + "%");
                        mSkinWhiteProgress = progress;
                        // The whitening level runs from 0 to 1; position 18 gives 0.36.
                        mSkinWhiteLevel = (progress / 50.0f) * 1;
                        beautySkinWhite(mMLFace);
                        break;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Each effect row selects its effect, shows its stored percentage, moves the bar to its
        // stored position, rebuilds mBitmapToOperate with every other effect baked in, and
        // highlights its label. The six rows below repeat this sequence.
        relativeLayoutSkinSmoothFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_SKIN_SMOOTH;
                tvBeautyProgress.setText((int) (mSkinSmoothProgress / 50.0f * 100) + "%");
                // The guard matters: setProgress with an unchanged value fires no callback, so
                // raising the flag without it would make the listener drop the next real drag.
                if (mSeekBarBeauty.getProgress() != mSkinSmoothProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mSkinSmoothProgress);
                }
                // Bakes warps, eyes and background into mBitmapToOperate and shows smoothing and
                // whitening applied on top.
                refreshBeautySkinSmoothBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });
        relativeLayoutSkinWhiteFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_SKIN_WHITE;
                tvBeautyProgress.setText((int) (mSkinWhiteProgress / 50.0f * 100) + "%");
                if (mSeekBarBeauty.getProgress() != mSkinWhiteProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mSkinWhiteProgress);
                }
                // Bakes warps, eyes, background and smoothing into mBitmapToOperate, leaving only
                // whitening for the slider to apply.
                refreshBeautySkinWhiteBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });
        relativeLayoutSmallFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_SMALL;
                tvBeautyProgress.setText(((mSmallFaceProgress - 25) * 100 / 25) + "%");
                if (mSeekBarBeauty.getProgress() != mSmallFaceProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mSmallFaceProgress);
                }
                // The three shape effects share one rebuild, since they all render through the
                // same warp kit.
                refreshBeautyFaceSmallAndMiniAndJawBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });
        relativeLayoutMiniFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_MINI;
                tvBeautyProgress.setText(((mMiniFaceProgress - 25) * 100 / 25) + "%");
                if (mSeekBarBeauty.getProgress() != mMiniFaceProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mMiniFaceProgress);
                }
                refreshBeautyFaceSmallAndMiniAndJawBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });
        relativeLayoutJawFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_JAW;
                tvBeautyProgress.setText(((mJawFaceProgress - 25) * 100 / 25) + "%");
                if (mSeekBarBeauty.getProgress() != mJawFaceProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mJawFaceProgress);
                }
                refreshBeautyFaceSmallAndMiniAndJawBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });
        relativeLayoutEyeLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_EYE_LEFT;
                tvBeautyProgress.setText(((mEyeLeftProgress - 25) * 100 / 25) + "%");
                if (mSeekBarBeauty.getProgress() != mEyeLeftProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mEyeLeftProgress);
                }
                // Both eye rows share one rebuild, because beautyEye always applies the left and
                // right levels together.
                refreshBeautyBigEyeBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });
        relativeLayoutEyeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentBeautyType = FACE_BEAUTY_EYE_RIGHT;
                tvBeautyProgress.setText(((mEyeRightProgress - 25) * 100 / 25) + "%");
                if (mSeekBarBeauty.getProgress() != mEyeRightProgress) {
                    mIsCurrentChangedBeautyType = true;
                    mSeekBarBeauty.setProgress(mEyeRightProgress);
                }
                refreshBeautyBigEyeBitmap(mMLFace);
                refreshBeautyTextView();
            }
        });

        // Shows the beauty panel and hides the background panel; the active tab label goes to 18sp
        // bold and the other two to 15sp normal.
        findViewById(R.id.rl_tools_beauty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ll_beauty_view).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_background_view).setVisibility(View.GONE);

                btnBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                btnBeauty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                btnExport.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                btnBackground.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                btnBeauty.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                btnExport.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        });

        // Mirror of the beauty tab: shows the background panel and emphasises its label.
        findViewById(R.id.rl_tools_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ll_beauty_view).setVisibility(View.GONE);
                findViewById(R.id.ll_background_view).setVisibility(View.VISIBLE);

                btnBackground.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                btnBeauty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                btnExport.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                btnBackground.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                btnBeauty.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                btnExport.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        });

        findViewById(R.id.rl_tools_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveAllBeauty renders every effect from the cropped cut-out and also replaces
                // mBitmapToOperate; the mutable copy handed to IDPhotoManager is a separate
                // bitmap, so the recycling in onDestroy leaves it alone.
                Bitmap resultBitmap = saveAllBeauty(mMLFace).copy(Bitmap.Config.ARGB_8888, true);
                IDPhotoManager.getInstance().setBitmapToSaveIDPhoto(resultBitmap);
                startActivity(new Intent(IDPhotoCutActivity.this, IDPhotoExportActivity.class));
                // Finishing leads to onDestroy, which recycles this screen's working bitmaps and
                // the manager's gallery photo; the export copy is unaffected.
                finish();

            }
        });

        // Each colour button shows the loading view, stores the colour, renders the full result
        // for the preview, then rebuilds mBitmapToOperate for the selected effect so that later
        // slider moves draw on the new colour.
        findViewById(R.id.rl_bg_white).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.show("更换底色中...");
                mDefaultBgColor = Color.parseColor(IDPhotoConstant.COLOR_BG_WHITE);
                // Renders every effect over the new colour into mBitmapTempShow, leaving
                // mBitmapToOperate unchanged.
                saveAllBeautyTemp(mMLFace);
                // Rebuilds mBitmapToOperate with the new colour for the selected effect and
                // replaces mBitmapTempShow again.
                refreshPreOperateBitmap();
                loadingView.hide();

            }
        });

        findViewById(R.id.rl_bg_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.show("更换底色中...");
                mDefaultBgColor = Color.parseColor(IDPhotoConstant.COLOR_BG_RED);
                saveAllBeautyTemp(mMLFace);
                refreshPreOperateBitmap();
                loadingView.hide();
            }
        });

        findViewById(R.id.rl_bg_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.show("更换底色中...");
                mDefaultBgColor = Color.parseColor(IDPhotoConstant.COLOR_BG_BLUE);
                saveAllBeautyTemp(mMLFace);
                refreshPreOperateBitmap();
                loadingView.hide();
            }
        });

    }

    /**
     * Picks the rebuild that leaves out just the effect being edited. Each rebuild fills
     * mBitmapToOperate with all other effects over the background and puts the preview, with the
     * edited effect added, in mBitmapTempShow. The slider cases rely on this and apply only their
     * own effect to mBitmapToOperate.
     */
    private void refreshPreOperateBitmap() {
        switch (mCurrentBeautyType) {
            case FACE_BEAUTY_SMALL:
            case FACE_BEAUTY_MINI:
            case FACE_BEAUTY_JAW:
                refreshBeautyFaceSmallAndMiniAndJawBitmap(mMLFace);
                break;
            case FACE_BEAUTY_EYE_LEFT:
            case FACE_BEAUTY_EYE_RIGHT:
                refreshBeautyBigEyeBitmap(mMLFace);
                break;
            case FACE_BEAUTY_SKIN_SMOOTH:
                refreshBeautySkinSmoothBitmap(mMLFace);
                break;
            case FACE_BEAUTY_SKIN_WHITE:
                refreshBeautySkinWhiteBitmap(mMLFace);
                break;
        }
    }

    /**
     * Highlights the label for mCurrentBeautyType at 16sp, bold, in the red beauty colour, and
     * sets the other six to 14sp, normal, dark gray; each of the seven type codes highlights
     * exactly one label.
     */
    private void refreshBeautyTextView() {
        tv_skin_smooth.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_SKIN_SMOOTH ? 16 : 14);
        tv_skin_smooth.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_SKIN_SMOOTH ? Typeface.BOLD : Typeface.NORMAL));
        tv_skin_smooth.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_SKIN_SMOOTH ? R.color.beauty_text_color_red : R.color.dark_gray));

        tv_skin_white.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_SKIN_WHITE ? 16 : 14);
        tv_skin_white.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_SKIN_WHITE ? Typeface.BOLD : Typeface.NORMAL));
        tv_skin_white.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_SKIN_WHITE ? R.color.beauty_text_color_red : R.color.dark_gray));

        tv_face_thin.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_SMALL ? 16 : 14);
        tv_face_thin.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_SMALL ? Typeface.BOLD : Typeface.NORMAL));
        tv_face_thin.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_SMALL ? R.color.beauty_text_color_red : R.color.dark_gray));

        tv_face_small.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_MINI ? 16 : 14);
        tv_face_small.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_MINI ? Typeface.BOLD : Typeface.NORMAL));
        tv_face_small.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_MINI ? R.color.beauty_text_color_red : R.color.dark_gray));

        tv_face_jaw.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_JAW ? 16 : 14);
        tv_face_jaw.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_JAW ? Typeface.BOLD : Typeface.NORMAL));
        tv_face_jaw.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_JAW ? R.color.beauty_text_color_red : R.color.dark_gray));

        tv_left_eye.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_EYE_LEFT ? 16 : 14);
        tv_left_eye.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_EYE_LEFT ? Typeface.BOLD : Typeface.NORMAL));
        tv_left_eye.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_EYE_LEFT ? R.color.beauty_text_color_red : R.color.dark_gray));

        tv_right_eye.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentBeautyType == FACE_BEAUTY_EYE_RIGHT ? 16 : 14);
        tv_right_eye.setTypeface(Typeface.defaultFromStyle(mCurrentBeautyType == FACE_BEAUTY_EYE_RIGHT ? Typeface.BOLD : Typeface.NORMAL));
        tv_right_eye.setTextColor(getResources().getColor(mCurrentBeautyType == FACE_BEAUTY_EYE_RIGHT ? R.color.beauty_text_color_red : R.color.dark_gray));
    }

    /**
     * Builds a new bitmap the size of mForegroundBitmap, fills it with bgColor and draws the
     * cut-out at 1:1 (identical source and destination rects), so the colour shows wherever the
     * cut-out is transparent. The caller owns the returned bitmap.
     */
    private Bitmap getChangeBackgroundedBitmap(int bgColor) {
        //生成新的图片，type = "Config.ARGB_8888”，这种代表32位图
        Bitmap bitmap = Bitmap.createBitmap(
                mForegroundBitmap.getWidth(),
                mForegroundBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //设置背景色
        canvas.drawColor(bgColor);
        canvas.drawBitmap(
                mForegroundBitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                null);
        return bitmap;
    }

    /**
     * Resets every stored slider position to its default and derives both skin levels (4.6 and
     * 0.36); the eye levels are not touched. Called once the second face detection succeeds.
     */
    private void initBeautyFace() {
        mSmallFaceProgress = 25;
        mMiniFaceProgress = 25;
        mJawFaceProgress = 25;
        mEyeLeftProgress = 25;
        mEyeRightProgress = 25;
        mSkinSmoothProgress = DEF_SKIN_SMOOTH;
        mSkinSmoothLevel = (mSkinSmoothProgress / 50.0f) * 10;
        mSkinWhiteProgress = DEF_SKIN_WHITE;
        mSkinWhiteLevel = (mSkinWhiteProgress / 50.0f) * 1;

        tvBeautyProgress.setText((int) (mSkinSmoothProgress / 50.0f * 100) + "%");
        mSeekBarBeauty.setMax(MAX_BEAUTY_PROGRESS);
        // Moving the bar from 25 to 23 fires the listener for the selected effect once, before
        // createFaceTransactor renders the skin-smoothing preview.
        mSeekBarBeauty.setProgress(mSkinSmoothProgress);
    }

    /**
     * Second face pass, run on the cropped composite so the key points line up with every bitmap
     * the effects use. On success it stores the first face, resets the sliders, renders the first
     * preview and hides the loading view; an empty result or a failure shows the dialog.
     */
    private void createFaceTransactor(Bitmap bitmap) {
        faceAnalyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer();
        MLFrame mFrame = MLFrame.fromBitmap(bitmap);
        Task<List<MLFace>> task = faceAnalyzer.asyncAnalyseFrame(mFrame);

        task.addOnSuccessListener(new OnSuccessListener<List<MLFace>>() {
            @Override
            public void onSuccess(List<MLFace> mlFaces) {
                if (mlFaces != null && mlFaces.size() > 0) {
                    mMLFace = mlFaces.get(0);
                    releaseAnalyzer();
                    initBeautyFace();
                    // First preview with the default smoothing and whitening, matching the
                    // skin-smoothing effect the screen starts on.
                    refreshBeautySkinSmoothBitmap(mMLFace);
                    loadingView.hide();
                } else {
                    releaseAnalyzer();
                    loadingView.hide();
                    showFailerDialog();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                releaseAnalyzer();
                loadingView.hide();
                showFailerDialog();
            }
        });
    }


    /**
     * Stops and clears whichever analyzers are set, so a repeated call, or a call with none
     * active, does nothing. An IOException from stop is logged and not rethrown.
     */
    private void releaseAnalyzer() {
        try {
            if (faceAnalyzer != null) {
                faceAnalyzer.stop();
                faceAnalyzer = null;
            }
            if (analyzer != null) {
                analyzer.stop();
                analyzer = null;
            }

        } catch (IOException e) {
            Log.e(TAG, "e=" + e.getMessage());
        }
    }

    /**
     * Outward counterpart of beautySmallFace: same anchors and radii, but each end point is the
     * key point mirrored through the anchor (2 * anchor - point), so the warp runs the opposite
     * way over the same distance. With an anchor at (100, 200) and point 2 at (80, 260), the end
     * is (120, 140).
     */
    private void beautySmallFaceBig(MLFace mlFace) {

        // The anchor takes its x from key point 3 and its y from key point 1.
        PointF keyPoint1 = new PointF(mlFace.getFaceKeyPoint(3).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        double dis1 = Math.sqrt(
                (double) (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        * (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        + (double) (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
                        * (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
        );
        // Radius is 1.5 times the anchor-to-point-2 distance; in the example sqrt(20² + 60²) ≈
        // 63.2 gives (int) 94.8 = 94.
        int strength1 = (int) (dis1 * 1.5);
        float startX1 = keyPoint1.x;
        float startY1 = keyPoint1.y;
        float endX1 = keyPoint1.x * 2 - mlFace.getFaceKeyPoint(2).getPoint().getX();
        float endY1 = keyPoint1.y * 2 - mlFace.getFaceKeyPoint(2).getPoint().getY();

        // The second warp repeats the first with key points 9 and 8 in place of 3 and 2.
        PointF keyPoint2 = new PointF(mlFace.getFaceKeyPoint(9).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        double dis2 = Math.sqrt(
                (double) (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        * (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        + (double) (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
                        * (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
        );

        int strength2 = (int) (dis2 * 1.5);
        float startX2 = keyPoint2.x;
        float startY2 = keyPoint2.y;
        float endX2 = keyPoint2.x * 2 - mlFace.getFaceKeyPoint(8).getPoint().getX();
        float endY2 = keyPoint2.y * 2 - mlFace.getFaceKeyPoint(8).getPoint().getY();

        //执行小脸美颜算法
        mSmallFaceKit.warpSmallFace(
                mForegroundBitmap,
                strength1,
                startX1,
                startY1,
                endX1,
                endY1,
                strength2,
                startX2,
                startY2,
                endX2,
                endY2);
        // The warp changes only the kit's state; the preview comes from drawing the kit's warps
        // onto mBitmapToOperate, which in shape mode holds every other effect.
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Inward shape step: two warps, one per side. Anchor 1 is (x of point 3, y of point 1) and
     * pulls toward point 2; anchor 2 is (x of point 9, y of point 1) and pulls toward point 8.
     * Each radius is 1.5 times its pull length.
     */
    private void beautySmallFace(MLFace mlFace) {
        PointF keyPoint1 = new PointF(mlFace.getFaceKeyPoint(3).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        double dis1 = Math.sqrt(
                (double) (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        * (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        + (double) (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
                        * (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
        );

        int strength1 = (int) (dis1 * 1.5);
        float startX1 = keyPoint1.x;
        float startY1 = keyPoint1.y;
        // The end is key point 2 itself, where beautySmallFaceBig uses its mirror image.
        float endX1 = mlFace.getFaceKeyPoint(2).getPoint().getX();
        float endY1 = mlFace.getFaceKeyPoint(2).getPoint().getY();

        PointF keyPoint2 = new PointF(mlFace.getFaceKeyPoint(9).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        double dis2 = Math.sqrt(
                (double) (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        * (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        + (double) (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
                        * (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
        );

        int strength2 = (int) (dis2 * 1.5);
        float startX2 = keyPoint2.x;
        float startY2 = keyPoint2.y;
        float endX2 = mlFace.getFaceKeyPoint(8).getPoint().getX();
        float endY2 = mlFace.getFaceKeyPoint(8).getPoint().getY();

        //执行小脸美颜算法
        mSmallFaceKit.warpSmallFace(
                mForegroundBitmap,
                strength1,
                startX1,
                startY1,
                endX1,
                endY1,
                strength2,
                startX2,
                startY2,
                endX2,
                endY2);
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * One warp starting half a face width (x of point 8 minus x of point 2) below key point 1 and
     * pulled up to point 1, with a radius of half the face width. With a width of 200 and point 1
     * at y 300: start y 400, end y 300, radius 100.
     */
    private void beautyJawShort(MLFace mlFace) {
        float faceWidth = mlFace.getFaceKeyPoint(8).getPoint().getX() - mlFace.getFaceKeyPoint(2).getPoint().getX();

        PointF keyPoint = new PointF(mlFace.getFaceKeyPoint(1).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());

        int strength = (int) (faceWidth * 0.5);
        float startX = keyPoint.x;
        float startY = keyPoint.y + faceWidth / 2;
        float endX = keyPoint.x;
        float endY = keyPoint.y;

        mSmallFaceKit.warpNormal(
                mForegroundBitmap,
                strength,
                startX,
                startY,
                endX,
                endY
        );

        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }


    /**
     * Same start and radius as beautyJawShort, but the end is point 1 mirrored through the start,
     * so it pushes down by the same half width: start y 400, end y 500 in that example.
     */
    private void beautyJawLong(MLFace mlFace) {
        float faceWidth = mlFace.getFaceKeyPoint(8).getPoint().getX() - mlFace.getFaceKeyPoint(2).getPoint().getX();

        PointF keyPoint = new PointF(mlFace.getFaceKeyPoint(1).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());

        int strength = (int) (faceWidth * 0.5);
        float startX = keyPoint.x;
        float startY = keyPoint.y + faceWidth / 2;
        // x * 2 - x is just x, so the push is purely vertical.
        float endX = keyPoint.x * 2 - keyPoint.x;
        float endY = (keyPoint.y + faceWidth / 2) * 2 - keyPoint.y;

        mSmallFaceKit.warpNormal(
                mForegroundBitmap,
                strength,
                startX,
                startY,
                endX,
                endY
        );
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Three warps, all ending at key point 7. The side anchors share their x with points 2 and 8
     * and take their y from point 1; the centre anchor sits half a face width below point 1 with a
     * radius of one face width.
     */
    private void beautyMiniFace(MLFace mlFace) {
        PointF keyPoint1 = new PointF(mlFace.getFaceKeyPoint(2).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        // keyPoint1.x equals point 2's x, so this distance reduces to the vertical gap: point 1 at
        // y 200 and point 2 at y 260 give a radius of 60.
        double dis1 = Math.sqrt(
                (double) (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        * (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        + (double) (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
                        * (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
        );
        int strength1 = (int) (dis1 * 1.0);
        float startX1 = keyPoint1.x;
        float startY1 = keyPoint1.y;
        float endX1 = mlFace.getFaceKeyPoint(7).getPoint().getX();
        float endY1 = mlFace.getFaceKeyPoint(7).getPoint().getY();

        PointF keyPoint2 = new PointF(mlFace.getFaceKeyPoint(8).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        // As on the first side, the x values cancel and the radius is the vertical gap between
        // point 1 and point 8.
        double dis2 = Math.sqrt(
                (double) (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        * (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        + (double) (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
                        * (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
        );

        int strength2 = (int) (dis2 * 1.0);
        float startX2 = keyPoint2.x;
        float startY2 = keyPoint2.y;

        float endX2 = mlFace.getFaceKeyPoint(7).getPoint().getX();
        float endY2 = mlFace.getFaceKeyPoint(7).getPoint().getY();

        float faceWidth = mlFace.getFaceKeyPoint(8).getPoint().getX() - mlFace.getFaceKeyPoint(2).getPoint().getX();

        PointF keyPoint3 = new PointF(mlFace.getFaceKeyPoint(1).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY() + 1.0f * faceWidth / 2);

        int strength3 = (int) (faceWidth * 1.0);
        float startX3 = keyPoint3.x;
        float startY3 = keyPoint3.y;
        float endX3 = mlFace.getFaceKeyPoint(7).getPoint().getX();
        float endY3 = mlFace.getFaceKeyPoint(7).getPoint().getY();

        // Arguments go side 1, centre, side 2, not in the order the locals are numbered.
        mSmallFaceKit.warpMiniFace(
                mForegroundBitmap,
                strength1,
                startX1,
                startY1,
                endX1,
                endY1,
                strength3,
                startX3,
                startY3,
                endX3,
                endY3,
                strength2,
                startX2,
                startY2,
                endX2,
                endY2);

        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Outward counterpart of beautyMiniFace: side radii grow to 1.5 times the vertical gap and
     * each side end is point 7 mirrored through its anchor. The centre warp instead pushes
     * straight down by a full face width: with point 1 at y 300 and width 200 it starts at y 400
     * and ends at y 600.
     */
    private void beautyMiniFaceBig(MLFace mlFace) {
        PointF keyPoint1 = new PointF(mlFace.getFaceKeyPoint(2).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        double dis1 = Math.sqrt(
                (double) (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        * (keyPoint1.x - mlFace.getFaceKeyPoint(2).getPoint().getX())
                        + (double) (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
                        * (keyPoint1.y - mlFace.getFaceKeyPoint(2).getPoint().getY())
        );
        int strength1 = (int) (dis1 * 1.5);
        float startX1 = keyPoint1.x;
        float startY1 = keyPoint1.y;
        float endX1 = keyPoint1.x * 2 - mlFace.getFaceKeyPoint(7).getPoint().getX();
        float endY1 = keyPoint1.y * 2 - mlFace.getFaceKeyPoint(7).getPoint().getY();

        PointF keyPoint2 = new PointF(mlFace.getFaceKeyPoint(8).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY());
        double dis2 = Math.sqrt(
                (double) (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        * (keyPoint2.x - mlFace.getFaceKeyPoint(8).getPoint().getX())
                        + (double) (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
                        * (keyPoint2.y - mlFace.getFaceKeyPoint(8).getPoint().getY())
        );

        int strength2 = (int) (dis2 * 1.5);
        float startX2 = keyPoint2.x;
        float startY2 = keyPoint2.y;
        float endX2 = keyPoint2.x * 2 - mlFace.getFaceKeyPoint(7).getPoint().getX();
        float endY2 = keyPoint2.y * 2 - mlFace.getFaceKeyPoint(7).getPoint().getY();

        float faceWidth = mlFace.getFaceKeyPoint(8).getPoint().getX() - mlFace.getFaceKeyPoint(2).getPoint().getX();
        PointF keyPoint3 = new PointF(mlFace.getFaceKeyPoint(1).getPoint().getX(),
                mlFace.getFaceKeyPoint(1).getPoint().getY() + 1.0f * faceWidth / 2);

        int strength3 = (int) (faceWidth * 1.0);
        float startX3 = keyPoint3.x;
        float startY3 = keyPoint3.y;
        // x * 2 - x is x, and endY works out to the start plus one face width.
        float endX3 = keyPoint3.x * 2 - keyPoint3.x;
        float endY3 = (keyPoint3.y + faceWidth / 2) * 2 - keyPoint3.y;
        mSmallFaceKit.warpMiniFace(
                mForegroundBitmap,
                strength1,
                startX1,
                startY1,
                endX1,
                endY1,
                strength3,
                startX3,
                startY3,
                endX3,
                endY3,
                strength2,
                startX2,
                startY2,
                endX2,
                endY2);

        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Enlarges both eyes on mBitmapToOperate, which in eye mode already carries warps, background
     * and skin effects. Key points 5 and 11, truncated to ints, are the centres, and half their
     * distance is the radius: points at (100, 200) and (160, 200) give 60, so radius 30.
     */
    private void beautyEye(MLFace otherMLFace) {
        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = MagnifyEyeKit.magnifyEye(mBitmapToOperate, left, right, radius, mLeftSizeLevel, mRightSizeLevel);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * In smoothing mode the intermediate holds neither skin effect, so this smooths and then
     * whitens it; the smoothed bitmap is recycled once the whitened one exists. The face argument
     * is not read.
     */
    private void beautySkinSmooth(MLFace otherMLFace) {
        Bitmap bitmapValue = BeautyFaceKit.startSkinSmooth(mBitmapToOperate, mSkinSmoothLevel);
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = BeautyFaceKit.startSkinWhite(bitmapValue, mSkinWhiteLevel);
        recycleBitmap(bitmapValue);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * In whitening mode mBitmapToOperate already holds the smoothing, so only whitening is
     * applied.
     */
    private void beautySkinWhite(MLFace otherMLFace) {
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = BeautyFaceKit.startSkinWhite(mBitmapToOperate, mSkinWhiteLevel);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Renders the complete result from the cropped cut-out in the order warps, eyes, background,
     * smoothing, whitening, and makes it the preview; mBitmapToOperate stays as it was. Each
     * intermediate is recycled right after the next step has produced its output.
     */
    private void saveAllBeautyTemp(MLFace otherMLFace) {
        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        long startTime = System.currentTimeMillis();

        // Warps are drawn on the cut-out before the background is added, so the solid background
        // itself is never distorted.
        Bitmap xiaoLian = mSmallFaceKit.getAllFaceBeautyBitmap(mForegroundBitmap);
        Bitmap bitmapValue = MagnifyEyeKit.magnifyEye(xiaoLian, left, right, radius, mLeftSizeLevel, mRightSizeLevel);
        recycleBitmap(xiaoLian);

        Bitmap newBitmap = Bitmap.createBitmap(bitmapValue.getWidth(), bitmapValue.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        //设置背景色
        canvas.drawColor(mDefaultBgColor);
        // The rects use mForegroundBitmap's size, so the draw stays 1:1 while the warp and eye
        // outputs keep that size.
        canvas.drawBitmap(
                bitmapValue,
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                null);
        recycleBitmap(bitmapValue);

        Bitmap smoohtBitmap = BeautyFaceKit.startSkinSmooth(newBitmap, mSkinSmoothLevel);
        recycleBitmap(newBitmap);
        Bitmap whiteBitmap = BeautyFaceKit.startSkinWhite(smoohtBitmap, mSkinWhiteLevel);
        recycleBitmap(smoohtBitmap);

        // The preview switches to the new bitmap before the old preview is recycled.
        preview.setImageBitmap(whiteBitmap);
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = whiteBitmap;
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "SSQQLL 任务: width:" + mForegroundBitmap.getWidth() + " height:" + mForegroundBitmap.getHeight() +
                "美颜总耗时:" + (endTime - startTime));

    }

    /**
     * Same full render as saveAllBeautyTemp, but the result replaces mBitmapToOperate instead of
     * mBitmapTempShow and is returned; the export handler copies it before passing it on.
     */
    private Bitmap saveAllBeauty(MLFace otherMLFace) {
        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        long startTime = System.currentTimeMillis();

        Bitmap xiaoLian = mSmallFaceKit.getAllFaceBeautyBitmap(mForegroundBitmap);

        Bitmap bitmapValue = MagnifyEyeKit.magnifyEye(xiaoLian, left, right, radius, mLeftSizeLevel, mRightSizeLevel);
        recycleBitmap(xiaoLian);

        Bitmap newBitmap = Bitmap.createBitmap(bitmapValue.getWidth(), bitmapValue.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        //设置背景色
        canvas.drawColor(mDefaultBgColor);
        canvas.drawBitmap(
                bitmapValue,
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                null);
        recycleBitmap(bitmapValue);

        Bitmap smoohtBitmap = BeautyFaceKit.startSkinSmooth(newBitmap, mSkinSmoothLevel);
        recycleBitmap(newBitmap);
        Bitmap whiteBitmap = BeautyFaceKit.startSkinWhite(smoohtBitmap, mSkinWhiteLevel);
        recycleBitmap(smoohtBitmap);

        preview.setImageBitmap(whiteBitmap);
        // The old intermediate is recycled; mBitmapTempShow still holds the last preview.
        recycleBitmap(mBitmapToOperate);
        mBitmapToOperate = whiteBitmap;
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "SSQQLL 任务: width:" + mForegroundBitmap.getWidth() + " height:" + mForegroundBitmap.getHeight() +
                "美颜总耗时:" + (endTime - startTime));

        return mBitmapToOperate;

    }

    /**
     * Rebuild for whitening mode: mBitmapToOperate becomes warps, eyes, background and smoothing,
     * and the preview adds whitening, which is all beautySkinWhite applies on each later slider
     * move.
     */
    private void refreshBeautySkinWhiteBitmap(MLFace otherMLFace) {
        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        Bitmap xiaoLian = mSmallFaceKit.getAllFaceBeautyBitmap(mForegroundBitmap);
        Bitmap bitmapValue = MagnifyEyeKit.magnifyEye(xiaoLian, left, right, radius, mLeftSizeLevel, mRightSizeLevel);
        recycleBitmap(xiaoLian);

        Bitmap newBitmap = Bitmap.createBitmap(bitmapValue.getWidth(), bitmapValue.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        //设置背景色
        canvas.drawColor(mDefaultBgColor);
        canvas.drawBitmap(
                bitmapValue,
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                null);
        recycleBitmap(bitmapValue);

        Bitmap smoothBitmap = BeautyFaceKit.startSkinSmooth(newBitmap, mSkinSmoothLevel);
        recycleBitmap(newBitmap);
        // The rebuild starts from mForegroundBitmap, not from the old intermediate, so that one
        // can be recycled here.
        recycleBitmap(mBitmapToOperate);
        mBitmapToOperate = smoothBitmap;

        recycleBitmap(mBitmapTempShow);

        mBitmapTempShow = BeautyFaceKit.startSkinWhite(mBitmapToOperate, mSkinWhiteLevel);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Rebuild for smoothing mode: mBitmapToOperate becomes warps, eyes and background only, and
     * the preview adds smoothing then whitening, as beautySkinSmooth does on each slider move.
     */
    private void refreshBeautySkinSmoothBitmap(MLFace otherMLFace) {
        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        Bitmap xiaoLian = mSmallFaceKit.getAllFaceBeautyBitmap(mForegroundBitmap);
        Bitmap bitmapValue = MagnifyEyeKit.magnifyEye(xiaoLian, left, right, radius, mLeftSizeLevel, mRightSizeLevel);
        recycleBitmap(xiaoLian);

        Bitmap newBitmap = Bitmap.createBitmap(bitmapValue.getWidth(), bitmapValue.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        //设置背景色
        canvas.drawColor(mDefaultBgColor);
        canvas.drawBitmap(
                bitmapValue,
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                null);
        recycleBitmap(bitmapValue);

        // Unlike the other rebuilds, the background composite itself is kept as the intermediate
        // rather than recycled.
        recycleBitmap(mBitmapToOperate);
        mBitmapToOperate = newBitmap;

        Bitmap smoohtBitmap = BeautyFaceKit.startSkinSmooth(mBitmapToOperate, mSkinSmoothLevel);
        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = BeautyFaceKit.startSkinWhite(smoohtBitmap, mSkinWhiteLevel);
        recycleBitmap(smoohtBitmap);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Rebuild for eye mode: mBitmapToOperate becomes warps, background, smoothing and whitening,
     * and the preview adds eye enlargement, which beautyEye repeats on each slider move. Here the
     * eyes are enlarged after the skin effects, while the full render enlarges them before.
     */
    private void refreshBeautyBigEyeBitmap(MLFace otherMLFace) {
        Bitmap xiaoLian = mSmallFaceKit.getAllFaceBeautyBitmap(mForegroundBitmap);

        Bitmap newBitmap = Bitmap.createBitmap(xiaoLian.getWidth(), xiaoLian.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        //设置背景色
        canvas.drawColor(mDefaultBgColor);
        canvas.drawBitmap(
                xiaoLian,
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                null);
        recycleBitmap(xiaoLian);


        Bitmap smoohtBitmap = BeautyFaceKit.startSkinSmooth(newBitmap, mSkinSmoothLevel);
        recycleBitmap(newBitmap);
        Bitmap whiteBitmap = BeautyFaceKit.startSkinWhite(smoohtBitmap, mSkinWhiteLevel);
        recycleBitmap(smoohtBitmap);

        recycleBitmap(mBitmapToOperate);
        mBitmapToOperate = whiteBitmap;

        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = MagnifyEyeKit.magnifyEye(mBitmapToOperate, left, right, radius, mLeftSizeLevel, mRightSizeLevel);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Rebuild for the three shape modes: mBitmapToOperate becomes eyes, background, smoothing and
     * whitening with no warp, and the preview draws the kit's warps onto it, as each shape slider
     * step does. In this mode the warps are applied last, after the skin effects.
     */
    private void refreshBeautyFaceSmallAndMiniAndJawBitmap(MLFace otherMLFace) {
        double distance = Math.sqrt((double) (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) *
                (otherMLFace.getFaceKeyPoint(11).getPoint().getX() - otherMLFace.getFaceKeyPoint(5).getPoint().getX()) +
                (double) (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()) *
                        (otherMLFace.getFaceKeyPoint(11).getPoint().getY() - otherMLFace.getFaceKeyPoint(5).getPoint().getY()));
        int disEyes = (int) distance;
        Point left = new Point(otherMLFace.getFaceKeyPoint(5).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(5).getPoint().getY().intValue());
        Point right = new Point(otherMLFace.getFaceKeyPoint(11).getPoint().getX().intValue(),
                otherMLFace.getFaceKeyPoint(11).getPoint().getY().intValue());
        int radius = disEyes / 2;

        // Starts from the unwarped cut-out, since the warps are added only at the end for the
        // preview.
        Bitmap normalNoChangeSizeBitmap = MagnifyEyeKit.magnifyEye(mForegroundBitmap, left, right, radius, mLeftSizeLevel, mRightSizeLevel);

        Bitmap newBitmap = Bitmap.createBitmap(normalNoChangeSizeBitmap.getWidth(), normalNoChangeSizeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        //设置背景色
        canvas.drawColor(mDefaultBgColor);
        canvas.drawBitmap(
                normalNoChangeSizeBitmap,
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                new Rect(0, 0, mForegroundBitmap.getWidth(), mForegroundBitmap.getHeight()),
                null);
        recycleBitmap(normalNoChangeSizeBitmap);

        Bitmap smoohtBitmap = BeautyFaceKit.startSkinSmooth(newBitmap, mSkinSmoothLevel);
        recycleBitmap(newBitmap);
        Bitmap whiteBitmap = BeautyFaceKit.startSkinWhite(smoohtBitmap, mSkinWhiteLevel);
        recycleBitmap(smoohtBitmap);

        recycleBitmap(mBitmapToOperate);
        mBitmapToOperate = whiteBitmap;

        recycleBitmap(mBitmapTempShow);
        mBitmapTempShow = mSmallFaceKit.getAllFaceBeautyBitmap(mBitmapToOperate);
        preview.setImageBitmap(mBitmapTempShow);
    }

    /**
     * Frees a bitmap's pixels unless it is null or already recycled, so repeated calls on the same
     * reference are harmless. System.gc() only asks the runtime to collect. The callers here
     * overwrite the field or stop using the local right after.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
        System.gc();
    }


    /**
     * Shown whenever segmentation or either face pass comes back empty or fails. Neither the back
     * key nor an outside touch cancels it; its only button dismisses it and finishes the activity.
     * The message is the no-face text even for a segmentation failure.
     */
    private void showFailerDialog() {
        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_no_face));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Stops the segmentation analyzer if its callback never released it, then recycles the three
     * working bitmaps and the manager's gallery photo.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the analyzer to release resources.
        if (analyzer != null) {
            try {
                analyzer.stop();
            } catch (IOException e) {
                SmartLog.e(TAG, "Stop analyzer failed: " + e.getMessage());
            }
        }
        BitmapUtilsIDPhoto.recycleBitmap(mForegroundBitmap, mBitmapToOperate, mBitmapTempShow);
        IDPhotoManager.getInstance().recycleBitmapFromGallery();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
