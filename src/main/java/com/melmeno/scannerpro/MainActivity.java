/*
 * Runs the app's main screen. It has a home page that previews up to four recent documents, a
 * documents page with a filterable grid you can multi-select, and a tools page whose buttons open
 * scanning, OCR, translation and office/PDF conversion screens. Document data lives in the
 * MyDocManager singleton. A background load fills it, initPdfPreview copies the head of its list
 * into four preview slots, and refreshAllData rebuilds the filtered list that the grid adapter
 * reads. Most tool buttons pass a usage-count gate and a storage or camera permission check before
 * starting another activity. File-picker results come back through onActivityResult by request
 * code, and app updates download behind a progress dialog fed through a main-thread Handler.
 */
package com.melmeno.scannerpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.scanlibrary.data.PdfBrick;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.ocr.OCRManager;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.OCRUtils;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.ScreenUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.conversion.DocListPdfToOfficeActivity;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.data.bmob.AppVersion;
import com.melmeno.scannerpro.dialog.FeedBackTipsFirstTimeDialog;
import com.melmeno.scannerpro.dialog.InputPasswordDialog;
import com.melmeno.scannerpro.dialog.UpdateDialog;
import com.melmeno.scannerpro.idphoto.IDPhotoActivity;
import com.melmeno.scannerpro.scan.CameraActivity;
import com.melmeno.scannerpro.scan.CameraExcelActivity;
import com.melmeno.scannerpro.scan.CameraOCRActivity;
import com.melmeno.scannerpro.scan.CameraTranslateActivity;
import com.melmeno.scannerpro.scan.ChooseImageOrCameraActivity;
import com.melmeno.scannerpro.scan.HandleMultiDocsActivity;
import com.melmeno.scannerpro.scan.PdfFromOfficeActivity;
import com.melmeno.scannerpro.scan.PdfPageSelectToJpegActivity;
import com.melmeno.scannerpro.setting.FeedBackActivity;
import com.melmeno.scannerpro.signature.DocListSignatureActivity;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.ApkUtil;
import com.melmeno.scannerpro.util.AppMarketUtil;
import com.melmeno.scannerpro.util.AppUtils;
import com.melmeno.scannerpro.util.Camera2ResolutionUtil;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.PermissionUtil;
import com.melmeno.scannerpro.util.UpdateUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements UpdateUtil.OnCheckUpdateListener{
    private static String TAG = "MainActivity";
    /**
     * Set to this activity in onCreate. The grid adapter passes it to Glide and GlideUtils when
     * binding items.
     */
    private Activity context;
    /**
     * Built in showDownloadDialog. It is dismissed by the cancel text or by the handler on
     * DOWN_OVER or DOWN_NOSDCARD, so the handler relies on it existing before any status message
     * arrives.
     */
    private Dialog downloadDialog;
    /**
     * Outer container of the select-mode action bar. enableOrDisableSelectMode shows it before
     * llBottomBar slides in and hides it only after the slide-out ends.
     */
    private View buttomBar;
    /**
     * Background views of the four filter tabs. refreshAllData highlights the active one, and
     * enableOrDisableSelectMode disables all four while a selection is in progress.
     */
    private View buttonAll;
    private View buttonPdf;
    private View buttonTxt;
    private View buttonExcel;
    /**
     * Lock badges for the four home preview slots, made visible by loadJpg when that slot's
     * document is encrypted.
     */
    private View iv_locked_file_1;
    private View iv_locked_file_2;
    private View iv_locked_file_3;
    private View iv_locked_file_4;
    private RecyclerView recyclerView;
    private View viewEmptyDoc;
    private View AllDocEmptyView;
    private View iv_top_logo;
    private TextView selectButton;
    private View cameraButton;
    private View settingButton;
    /**
     * Thumbnails of the four home preview slots, numbered in list order. Each slot also has a type
     * logo, a name label and a clickable container below.
     */
    private ImageView pdfView1;
    private ImageView pdfView2;
    private ImageView pdfView3;
    private ImageView pdfView4;
    private ImageView logoView1;
    private ImageView logoView2;
    private ImageView logoView3;
    private ImageView logoView4;
    private TextView textViewFile1;
    private TextView textViewFile2;
    private TextView textViewFile3;
    private TextView textViewFile4;
    /**
     * Clickable containers of the preview slots. They start INVISIBLE, and initPdfPreview shows
     * exactly as many as there are documents, up to four.
     */
    private RelativeLayout rlpdfView1;
    private RelativeLayout rlpdfView2;
    private RelativeLayout rlpdfView3;
    private RelativeLayout rlpdfView4;
    /**
     * Document shown in each preview slot, handed to MyDocManager by intentToEditFile on click.
     * When the list shrinks, a slot keeps its last document but its container is hidden.
     */
    private MyDocData myDocData1;
    private MyDocData myDocData2;
    private MyDocData myDocData3;
    private MyDocData myDocData4;
    /**
     * Bottom navigation icons. Every page switch sets all four, one to its selected resource and
     * the rest to unselected ones.
     */
    private ImageView bottomImageHome;
    private ImageView bottomImageDocs;
    private ImageView bottomImageTools;
    private ImageView bottomImageSetting;
    private TextView bottomTextHome;
    private TextView bottomTextDocs;
    private TextView bottomTextTools;
    private TextView bottomTextSetting;
    private View topButtonIDCard;
    private View topButtonOCR;
    private View topButtonOCRHandWriting;
    private View topButtonExcel;
    /**
     * Rating prompt panel. initCommentView decides whether it starts visible, and each of its
     * three buttons hides it.
     */
    private View layoutCommentView;
    private TextView tv_docs_pdf, tv_docs_txt, tv_docs_excel, tv_docs_all;

    /**
     * Backing list of the grid adapter, replaced by refreshAllData. For SHOW_ALL it is whatever
     * getDocDataList returns, unfiltered; for the other modes it is a new filtered list.
     */
    private List<MyDocData> allDocLists = new ArrayList<>();
    /**
     * Documents ticked in select mode, in tap order. Share, delete and merge read it, and every
     * toggle of select mode clears it.
     */
    private List<MyDocData> selectedDocLists = new ArrayList<>();
    private NormalAdapter adapter;
    private View llBottomBar;
    /**
     * Time of the last Back press that showed the exit toast. It starts at 0, so the first Back on
     * the home page always shows the toast rather than exiting.
     */
    private long mExitTime;
    /**
     * Created on first use by encryptPDF and reused for later encryptions; onDestroy dismisses it
     * if showing.
     */
    private InputPasswordDialog mPasswordDialog;
    /**
     * Filter codes stored in showMode and passed to refreshAllData: all documents, PDF only, text
     * only, Excel only.
     */
    private static final int SHOW_ALL = 0;
    private static final int SHOW_PDF = 1;
    private static final int SHOW_TXT = 2;
    private static final int SHOW_EXCEL = 3;
    /**
     * Lets onResume skip its first run, because onCreate's initDocList already calls
     * initPdfPreview when its background load finishes.
     */
    private boolean isFirstOpenAllDocs = true;
    /**
     * While true, item taps in the grid are ignored, checkboxes show, and Back leaves select mode
     * instead of navigating.
     */
    private boolean isSelectMode = false;
    private boolean isForceRefreshAllDocs = false;
    /**
     * True when the app-market package checked in onCreate is installed. It gates the rating
     * prompt and whether the five-star button opens the market page.
     */
    private boolean isHuaweiMarketAviliable = false;
    /**
     * Only one permission prompt exists at a time: showPermissionApplyDialog returns early while
     * this one is showing.
     */
    private MtgUIDialog permissionDialog;
    /**
     * Current grid filter. A tab tap calls refreshAllData only when the tab differs from it, and
     * the docs tab and initPdfPreview reapply it.
     */
    private int showMode=SHOW_ALL;
    private ScannerLoadingView loadingView;

    /**
     * Cancel flag exposed to the downloader through IsIntercept. It is reset to false each time a
     * download dialog opens and set by that dialog's cancel text.
     */
    private boolean mbInterceptFlag=false;
    /**
     * Latest download percentage stored by the progress callback. The handler reads it on
     * DOWN_UPDATE, so the bar shows the last stored value rather than one carried in the message.
     */
    private int mProgressValue=0;
    /**
     * Bound to views of the download dialog currently open; showDownloadDialog rebinds them each
     * time it inflates a new layout.
     */
    private ProgressBar mProgress;
    private TextView mProgressText;

    private UpdateDialog updateDialog;

    /**
     * The no-argument Handler constructor binds to the looper of the thread creating the activity,
     * which is the main thread. Status codes forwarded from the download callback therefore touch
     * views on the thread that owns them.
     */
    private Handler mUpdateAndDownLoadHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case ApkUtil.DOWN_UPDATE:{ // download progress
                    mProgress.setProgress(mProgressValue);
                    // String.format with "%s%%" turns 42 into "42%"; the doubled percent sign is a
                    // literal percent.
                    String value=String.format("%s%%",mProgressValue);
                    mProgressText.setText(value);
                    break;
                }
                case ApkUtil.DOWN_OVER:{ // download finished
                    downloadDialog.dismiss();
                    // After a finished download the dialog closes and the activity finishes.
                    finish();
                    break;
                }
                case ApkUtil.DOWN_NOSDCARD:{ // download failed
                    downloadDialog.dismiss();
                    // On a storage failure the dialog closes and a toast asks the user to check
                    // the SD card; the activity stays open.
                    Toast.makeText(MainActivity.this,"无法下载安装文件，请检查SD卡是否挂载",Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    /**
     * Order matters here. initView binds the views that initCommentView, initListener and
     * initDocList use, including loadingView, which initDocList shows immediately. The later calls
     * start the payment, update, feedback-tip, OCR, VIP and camera-resolution setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        ScreenUtils.setStatusBarColor(this, R.color.white_gray, true);
        // Checks whether the given app-market package is installed. The result gates
        // initCommentView and the five-star button's jump to the market page.
        isHuaweiMarketAviliable = AppMarketUtil.isAvilible(this, "com.huawei.appmarket");
        initView();
        initCommentView();
        initListener();
        initDocList();
        APIUtils.checkPayAble(this);
        checkAppUpdate();
        checkShowFirstFeedBackTips();
        OCRManager.initOCR(this);
        APIUtils.checkIsVIPUser(getApplicationContext());
        Camera2ResolutionUtil.getInstance().initCameraResolution(this);
    }

    /**
     * Shows the rating panel on the third launch only, and only when the market app is installed
     * and APIUtils reports a free version. The launch counter is read before it is incremented, so
     * launches read 0, 1, 2, 3…, and only the read of 2 shows the panel.
     */
    private void initCommentView() {
        if (!isHuaweiMarketAviliable) { // 只在华为市场显示评论
            return;
        }

        // When the market app is missing, the method returns above, so those launches are not
        // counted.
        int localLaunchTimes = SharedPreferencesUtil.getInt(this, "LOCAL_APP_LAUNCH_TIMES", 0);

        if (APIUtils.isFreeVersion() || APIUtils.isFreeAlways()) {

            // Example: on the third counted launch the stored value is 2, the panel shows, and the
            // value becomes 3, so later launches hide it.
            if (localLaunchTimes == 2) { // 第三次显示, 并且不再显示
                layoutCommentView.setVisibility(View.VISIBLE);
            } else {
                layoutCommentView.setVisibility(View.GONE);
            }
        } else {
            layoutCommentView.setVisibility(View.GONE);
        }

        // Counted even on launches where the panel stays hidden, so the value passes 2 and the
        // panel never shows again.
        localLaunchTimes += 1; // 更新次数
        SharedPreferencesUtil.putInt(this, "LOCAL_APP_LAUNCH_TIMES", localLaunchTimes);
    }

    private void checkGoogleInAppUpdate() {
    }

    private void checkAppUpdate() {
        // The update check needs media permission; without it the method returns and no check is
        // made.
        if (!PermissionUtil.checkMediaPermission(this)) return;
        // This activity is passed as the listener, so the result arrives in onCHeckUpdate.
        UpdateUtil.checkUpdate(this, this);
    }

    /**
     * Shows the feedback tip until it has been confirmed once. Confirming records the flag and may
     * then reveal the OCR guide overlay.
     */
    public void checkShowFirstFeedBackTips() {
        boolean isShowed = SharedPreferencesUtil.getBoolean(this, "IS_SHOWED_FEEDBACK_TIPS", false);
        if (isShowed) { // 展示过了, 不再显示
            return;
        }
        FeedBackTipsFirstTimeDialog dialog = new FeedBackTipsFirstTimeDialog(this);
        dialog.setBtnClickLstener(new FeedBackTipsFirstTimeDialog.OnClickListener() {
            @Override
            public void onConfirm() {
                // The flag is written only on confirm. Any other way of closing the tip leaves it
                // unset, so the tip appears again on the next launch.
                SharedPreferencesUtil.putBoolean(MainActivity.this, "IS_SHOWED_FEEDBACK_TIPS", true);

                boolean isShowedGuide = SharedPreferencesUtil.getBoolean(MainActivity.this, "IS_SHOWED_OCR_SCAN_GUIDE", false);
                // The guide overlay shows only until its confirm button stores
                // IS_SHOWED_OCR_SCAN_GUIDE as true.
                if (!isShowedGuide) {
                    findViewById(R.id.ll_guide_ocr_main_view).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key events with repeat count 0 are consumed, so Back cannot close the tip.
                // Auto-repeat events return false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getRepeatCount() == 0) {
                        return true;//拦截事件
                    }
                }
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void onCHeckUpdate(final AppVersion appVersion) {
        // A null version means there is no update, and nothing is shown.
        if (appVersion == null) {
            return;
        }
        // The dialog is built once. Later calls reuse it and its listeners, which keep the
        // appVersion captured on the first call.
        if (updateDialog == null) {
            updateDialog = new UpdateDialog(this, appVersion);
            updateDialog.setBtnClickLstener(new UpdateDialog.OnClickListener() {
                @Override
                public void onConfirm() {
                    showDownloadDialog(appVersion);
                }

                @Override
                public void onCancel() {
                }
            });
            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getRepeatCount() == 0) {
                            // For a forced update, Back is consumed so the dialog cannot be
                            // closed. Otherwise the key falls through to default handling.
                            if (appVersion.isIsforce()) {
                                return true;//拦截事件
                            } else {
                                return false;
                            }
                        }
                    }
                    return false;
                }
            });
        }

        updateDialog.show();

    }

    /**
     * Opens a progress dialog that outside touches cannot close and starts the download. The
     * callback stores progress in mProgressValue and forwards each status code to
     * mUpdateAndDownLoadHandler.
     */
    private void showDownloadDialog(final AppVersion appVersion){
        // Reset before each download so a cancel from an earlier dialog does not stop this one.
        mbInterceptFlag=false;
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Inflated against a throwaway LinearLayout only so layout parameters resolve;
        // attachToRoot is false, so the view is not added to it.
        View view= LayoutInflater.from(this).inflate(R.layout.dlg_update_progress,new LinearLayout(this),false);
        TextView textView=(TextView)view.findViewById(R.id.tv_update_title);
        TextView cancelTv=(TextView)view.findViewById(R.id.tv_update_cancel);
        mProgress=(ProgressBar)view.findViewById(R.id.pb_update_progress);
        mProgressText=(TextView)view.findViewById(R.id.tv_update_progress);
        builder.setView(view);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before dismissing so the downloader sees the cancel through
                // IsIntercept. When the update is forced, cancelling also closes the activity.
                mbInterceptFlag=true;
                downloadDialog.dismiss();
                if (appVersion.isIsforce()) {
                    MainActivity.this.finish();
                }
            }
        });
        downloadDialog=builder.create();
        // Only the cancel text or a handler message can close the dialog.
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.show();
        ApkUtil.downLoadApkRunnable(this,appVersion.getAndroid_url(), appVersion.getVersion(), new ApkUtil.DownloadAndInstallCallback() {
            @Override
            public void onDownloadProgress(int progress) {
                // Only stores the value. The bar and text change when a DOWN_UPDATE status reaches
                // the handler.
                mProgressValue=progress;
            }

            @Override
            public boolean IsIntercept() {
                return mbInterceptFlag;
            }

            @Override
            public void onDownloadStatusChanged(int status) {
                // Status goes through the handler so dismissing the dialog and updating views
                // happen on the main thread, whatever thread reports the status.
                mUpdateAndDownLoadHandler.sendEmptyMessage(status);
            }
        });
    }

    /**
     * Highlights the tab for showType, builds the document list for that mode from MyDocManager,
     * swaps it into allDocLists and refreshes the grid and the empty view. A showType outside the
     * four codes leaves the new list empty. Callers check showMode first, except the docs tab and
     * initPdfPreview, which reapply it.
     */
    private void refreshAllData(final int showType){
        List<MyDocData> targetList = new ArrayList<MyDocData>();
        // Stored first so later refreshes from the docs tab or initPdfPreview reapply the same
        // filter.
        showMode = showType;
        tv_docs_all.setTextColor(getResources().getColor(showType == SHOW_ALL ? R.color.dark_gray : R.color.white));
        tv_docs_pdf.setTextColor(getResources().getColor(showType == SHOW_PDF ? R.color.dark_gray : R.color.white));
        tv_docs_txt.setTextColor(getResources().getColor(showType == SHOW_TXT ? R.color.dark_gray : R.color.white));
        tv_docs_excel.setTextColor(getResources().getColor(showType == SHOW_EXCEL ? R.color.dark_gray : R.color.white));

        buttonAll.setBackgroundColor(getResources().getColor(showType == SHOW_ALL ? R.color.white_gray : R.color.colorTransparent));
        buttonPdf.setBackgroundColor(getResources().getColor(showType == SHOW_PDF ? R.color.white_gray : R.color.colorTransparent));
        buttonTxt.setBackgroundColor(getResources().getColor(showType == SHOW_TXT ? R.color.white_gray : R.color.colorTransparent));
        buttonExcel.setBackgroundColor(getResources().getColor(showType == SHOW_EXCEL ? R.color.white_gray : R.color.colorTransparent));

        if (showType == SHOW_ALL) {
            // SHOW_ALL uses the manager's list as returned, without filtering.
            targetList = MyDocManager.getInstance().getDocDataList(); // all
        } else if (showType == SHOW_PDF) {
            List<MyDocData> rawDataList = MyDocManager.getInstance().getDocDataList();
            // Each filter keeps the manager's order. Example: [a.pdf, b.txt, c.pdf] under SHOW_PDF
            // gives [a.pdf, c.pdf].
            for (int i=0; i<rawDataList.size(); ++i) { // pdf only
                if (rawDataList.get(i).isPdfFile()) {
                    targetList.add(rawDataList.get(i));
                }
            }
        } else if (showType == SHOW_TXT) {
            List<MyDocData> rawDataList = MyDocManager.getInstance().getDocDataList();
            for (int i=0; i<rawDataList.size(); ++i) { // txt only
                if (rawDataList.get(i).isTxtFile()) {
                    targetList.add(rawDataList.get(i));
                }
            }
        } else if (showType == SHOW_EXCEL)  {
            List<MyDocData> rawDataList = MyDocManager.getInstance().getDocDataList();
            for (int i=0; i<rawDataList.size(); ++i) { // Excel only
                if (rawDataList.get(i).isExcelFile()) {
                    targetList.add(rawDataList.get(i));
                }
            }
        }

        allDocLists = targetList;
        adapter.notifyDataSetChanged();
        // Exactly one of the empty view and the grid is visible.
        AllDocEmptyView.setVisibility(allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the document list on a worker thread, then fills the previews and hides the spinner on
     * the UI thread. Without media permission it returns before showing anything.
     * onRequestPermissionsResult calls it again once both storage permissions are granted.
     */
    private void initDocList() {
        if (!PermissionUtil.checkMediaPermission(this)) return;
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDocManager.getInstance().updateAllDataList(true);
                // Preview views may only be touched on the UI thread, so that work is posted back.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initPdfPreview();
                        loadingView.hide();
                    }
                });
            }
        }).start();
    }

    /**
     * Wires every button on the three pages. Most tool handlers follow one pattern: a usage-count
     * gate, then a storage or camera permission check that opens a prompt and returns on failure,
     * then a file picker or activity start whose request code onActivityResult handles.
     */
    private void initListener() {
        // 10 and 15 are scan modes for startScan. Both take its camera-permission branch and open
        // CameraActivity with that value as selectContent.
        topButtonIDCard.setOnClickListener(new ScanButtonClickListener(10));
        cameraButton.setOnClickListener(new ScanButtonClickListener(15));
        settingButton.setOnClickListener(new SettingButtonClickListener());


        findViewById(R.id.tv_comment_five_stars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCommentView.setVisibility(View.GONE);
                // The panel hides either way. The market page opens only if the market app was
                // found at startup.
                if (isHuaweiMarketAviliable) { // 如果有华为市场, 才取跳转
                    AppMarketUtil.launchAppDetail(MainActivity.this, getPackageName(), "com.huawei.appmarket");
                }
            }
        });
        findViewById(R.id.tv_comment_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCommentView.setVisibility(View.GONE);
                startActivity(new Intent(MainActivity.this, FeedBackActivity.class));
            }
        });

        findViewById(R.id.tv_comment_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCommentView.setVisibility(View.GONE);
            }
        });

        // An empty handler consumes taps so views under the guide overlay cannot be clicked while
        // it shows.
        findViewById(R.id.ll_guide_ocr_main_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swallow clicks on the guide overlay
            }
        });

        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide guide
                SharedPreferencesUtil.putBoolean(MainActivity.this ,"IS_SHOWED_OCR_SCAN_GUIDE", true);
                findViewById(R.id.ll_guide_ocr_main_view).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.topButtonPdfToImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The usage gate runs before the permission check, so a user with no uses left is
                // stopped before any permission prompt.
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // Request code 108 sends the chosen PDF to pdfToSingleJpg in onActivityResult,
                // unless it is encrypted.
                OfficeUtils.openDirChooseSinglePDF(MainActivity.this, 108);
            }
        });

        findViewById(R.id.topButtonTranslateImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTranslateCamera();
            }
        });

        findViewById(R.id.toolsButtonSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, DocListSignatureActivity.class);
                startActivity(intent);
            }
        });

        topButtonExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanOCRExcelCamera();
            }
        });

        topButtonOCRHandWriting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OCRManager.mOcrType is a shared static. It is set to 2 before the handwriting
                // camera opens and to 1 before the standard OCR camera.
                OCRManager.mOcrType = 2;
                openScanOCRHandWritenCamera();
            }
        });

        topButtonOCR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OCRManager.mOcrType = 1;
                openScanOCRCamera();
            }
        });

        // Each tab refreshes only when its mode differs from showMode, so tapping the active tab
        // does nothing.
        findViewById(R.id.buttonAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMode != SHOW_ALL) {
                    refreshAllData(SHOW_ALL);
                }
            }
        });

        findViewById(R.id.buttonPdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMode != SHOW_PDF) {
                    refreshAllData(SHOW_PDF);
                }
            }
        });

        findViewById(R.id.buttonTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMode != SHOW_TXT) {
                    refreshAllData(SHOW_TXT);
                }
            }
        });

        findViewById(R.id.buttonExcel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMode != SHOW_EXCEL) {
                    refreshAllData(SHOW_EXCEL);
                }
            }
        });

        findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableOrDisableSelectMode();
            }
        });

        findViewById(R.id.bottomBarShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSelectedDoc();
            }
        });

        findViewById(R.id.bottomBarDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedDoc();
            }
        });

        findViewById(R.id.bottomBarMerge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Merge passes the total-usage gate; share and delete have no gate.
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                mergeSelectedDocToPDF();
            }
        });

        rlpdfView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the container's visibility keeps a hidden slot from opening its
                // leftover or unset document.
                if (rlpdfView1.getVisibility() == View.VISIBLE) {
                    intentToEditFile(1);
                }
            }
        });
        rlpdfView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlpdfView2.getVisibility() == View.VISIBLE) {
                    intentToEditFile(2);
                }
            }
        });
        rlpdfView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlpdfView3.getVisibility() == View.VISIBLE) {
                    intentToEditFile(3);
                }
            }
        });
        rlpdfView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlpdfView4.getVisibility() == View.VISIBLE) {
                    intentToEditFile(4);
                }
            }
        });

        // Same flow as the top PDF-to-image button, ending at request code 108.
        findViewById(R.id.toolsButtonPDFToImageByAllPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                OfficeUtils.openDirChooseSinglePDF(MainActivity.this, 108);
            }
        });

        findViewById(R.id.toolsButtonPDFEncryption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // Request code 107 sends the chosen PDF to encryptPDF, or to the protected-file
                // dialog if it is already encrypted.
                OfficeUtils.openDirChooseSinglePDF(MainActivity.this, 107);
            }
        });

        findViewById(R.id.toolsButtonTxtToPDF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // Request code 105 turns the chosen text file into a PDF in onActivityResult.
                OfficeUtils.openDirChooseSingleTXT(MainActivity.this, 105);
            }
        });

        findViewById(R.id.toolsButtonWordToPDF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // Request codes 102, 103 and 104 pass a Word, Excel or PowerPoint file to
                // PdfFromOfficeActivity after a file-type check.
                OfficeUtils.openDirChooseSingleDocx(MainActivity.this, 102);
            }
        });

        findViewById(R.id.toolsButtonExcelToPDF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                OfficeUtils.openDirChooseSingleXLSAndXLSX(MainActivity.this, 103);
            }
        });

        findViewById(R.id.toolsButtonPPTToPDF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                OfficeUtils.openDirChooseSinglePPTX(MainActivity.this, 104);
            }
        });

        findViewById(R.id.toolsButtonPDFToWord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF-to-office buttons check permission before pdfToOtherEnable. A denied
                // permission therefore does not use up a conversion, since the counter only
                // increments inside pdfToOtherEnable.
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                if (!pdfToOtherEnable()) return;
                // The target format goes into a static field, not an intent extra, and is set just
                // before the list screen starts.
                ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE = "docx";
                startActivity(new Intent(MainActivity.this, DocListPdfToOfficeActivity.class));
            }
        });

        findViewById(R.id.toolsButtonPDFToExcel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                if (!pdfToOtherEnable()) return;
                ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE = "xlsx";
                startActivity(new Intent(MainActivity.this, DocListPdfToOfficeActivity.class));
            }
        });

        findViewById(R.id.toolsButtonPDFToPPT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                if (!pdfToOtherEnable()) return;
                ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE = "pptx";
                startActivity(new Intent(MainActivity.this, DocListPdfToOfficeActivity.class));
            }
        });

        findViewById(R.id.toolsButtonPDFToTXT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                if (!pdfToOtherEnable()) return;
                ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE = "txt";
                startActivity(new Intent(MainActivity.this, DocListPdfToOfficeActivity.class));
            }
        });

        findViewById(R.id.toolsButtonPDFExtraction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                if (!pdfToOtherEnable()) return;
                ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE = "txt";
                startActivity(new Intent(MainActivity.this, DocListPdfToOfficeActivity.class));
            }
        });

        findViewById(R.id.toolsButtonImportDocument).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;

                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }

                // Request code 109 imports a copy of the chosen PDF into the app's document folder
                // through importPDFFile.
                OfficeUtils.openDirChooseSinglePDF(MainActivity.this, 109);
            }
        });

        findViewById(R.id.toolsButtonMergePDF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // Opens the full document list with isMergePDF set to true.
                Intent intent = new Intent(MainActivity.this, MyAllDocActivity.class);
                intent.putExtra("isMergePDF", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.toolsImageToPdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                if (!PermissionUtil.checkMediaPermission(MainActivity.this)) {
                    showPermissionApplyDialog(
                            MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                            MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // Starts a gallery pick whose result returns with request code 2001.
                imageToPdf();
            }
        });

        findViewById(R.id.topButtonEraseHandWrite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanEraserCamera();
            }
        });

        findViewById(R.id.topButton_TestPaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanTestPaperCamera();
            }
        });

        findViewById(R.id.toolsButton_TestPaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanTestPaperCamera();
            }
        });

        findViewById(R.id.toolsButtonScanExcel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanOCRExcelCamera();
            }
        });

        findViewById(R.id.toolsButtonScanIDCard).setOnClickListener(new ScanButtonClickListener(10));
        findViewById(R.id.toolsButtonOCR_Handwriting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OCRManager.mOcrType = 2;
                openScanOCRHandWritenCamera();
            }
        });
        findViewById(R.id.toolsButtonOCR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OCRManager.mOcrType = 1;
                openScanOCRCamera();
            }
        });
        findViewById(R.id.toolsButtonIDPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanIDPhotoCamera();
            }
        });

        findViewById(R.id.toolsButtonTranslateImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTranslateCamera();
            }
        });

        findViewById(R.id.toolsButtonTranslateText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text translation only shows a coming-soon toast.
                Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.string_comming_soon), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.toolsButtonScanFile).setOnClickListener(new ScanButtonClickListener(15));
        findViewById(R.id.topButtonScanFile).setOnClickListener(new ScanButtonClickListener(15));

        findViewById(R.id.docsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The grid is rebuilt only when the documents page was hidden, so tapping the docs
                // tab while already there does not reload it.
                if (findViewById(R.id.page_all_docs).getVisibility() != View.VISIBLE) {
                    refreshAllData(showMode);
                }
                iv_top_logo.setVisibility(View.GONE);
                findViewById(R.id.page_all_docs).setVisibility(View.VISIBLE);
                findViewById(R.id.page_home).setVisibility(View.GONE);
                findViewById(R.id.page_tools).setVisibility(View.GONE);
                bottomImageHome.setImageResource(R.mipmap.ic_home_unselected);
                bottomImageDocs.setImageResource(R.mipmap.ic_docs);
                bottomImageTools.setImageResource(R.mipmap.ic_tools_unselected);
                bottomImageSetting.setImageResource(R.mipmap.ic_setting_unselected);

            }
        });

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iv_top_logo.setVisibility(View.VISIBLE);
                findViewById(R.id.page_home).setVisibility(View.VISIBLE);
                findViewById(R.id.page_all_docs).setVisibility(View.GONE);
                findViewById(R.id.page_tools).setVisibility(View.GONE);
                bottomImageHome.setImageResource(R.mipmap.ic_home);
                bottomImageDocs.setImageResource(R.mipmap.ic_docs_unselected);
                bottomImageTools.setImageResource(R.mipmap.ic_tools_unselected);
                bottomImageSetting.setImageResource(R.mipmap.ic_setting_unselected);
            }
        });

        findViewById(R.id.toolsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iv_top_logo.setVisibility(View.VISIBLE);
                findViewById(R.id.page_home).setVisibility(View.GONE);
                findViewById(R.id.page_all_docs).setVisibility(View.GONE);
                findViewById(R.id.page_tools).setVisibility(View.VISIBLE);
                bottomImageHome.setImageResource(R.mipmap.ic_home_unselected);
                bottomImageDocs.setImageResource(R.mipmap.ic_docs_unselected);
                bottomImageTools.setImageResource(R.mipmap.ic_tools);
                bottomImageSetting.setImageResource(R.mipmap.ic_setting_unselected);
            }
        });

        // Same page switch as the tools tab in the bottom bar.
        findViewById(R.id.topButtonAllTools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iv_top_logo.setVisibility(View.VISIBLE);
                findViewById(R.id.page_home).setVisibility(View.GONE);
                findViewById(R.id.page_all_docs).setVisibility(View.GONE);
                findViewById(R.id.page_tools).setVisibility(View.VISIBLE);
                bottomImageHome.setImageResource(R.mipmap.ic_home_unselected);
                bottomImageDocs.setImageResource(R.mipmap.ic_docs_unselected);
                bottomImageTools.setImageResource(R.mipmap.ic_tools);
                bottomImageSetting.setImageResource(R.mipmap.ic_setting_unselected);
            }
        });

    }

    /**
     * Free-use gate for the PDF-to-office conversions. A VIP user or the free version always
     * passes; anyone else is blocked once the stored count exceeds 2. Example: counts 0, 1 and 2
     * pass and are stored as 1, 2 and 3, so the fourth call sees 3 and opens the purchase screen
     * instead.
     */
    private boolean pdfToOtherEnable() {
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_pdf_change_use_time = SharedPreferencesUtil.getInt(MainActivity.this,
                "LOCAL_PDF_CONVERSION_USE_TIMES", 0);
        int max_use_time_when_free = 2;

        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_pdf_change_use_time > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return false;
        }
        // Incremented on every allowed call, VIP included, so the count keeps growing whatever the
        // account type.
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_PDF_CONVERSION_USE_TIMES",
                local_pdf_change_use_time + 1);
        return true;
    }

    /**
     * Binds views and sets the starting state. The grid gets a two-column layout and the adapter,
     * the four preview slots start INVISIBLE until initPdfPreview decides how many to show, and
     * the OCR entries are shown while their empty placeholders are hidden.
     */
    private void initView() {
        layoutCommentView = findViewById(R.id.layoutCommentView);
        iv_top_logo = findViewById(R.id.iv_top_logo);
        tv_docs_all = (TextView) findViewById(R.id.tv_docs_all);
        tv_docs_pdf = (TextView) findViewById(R.id.tv_docs_pdf);
        tv_docs_txt = (TextView) findViewById(R.id.tv_docs_txt);
        tv_docs_excel = (TextView) findViewById(R.id.tv_docs_excel);
        llBottomBar = findViewById(R.id.llBottomBar);
        selectButton = (TextView) findViewById(R.id.selectButton);
        buttomBar = findViewById(R.id.layoutBottomBar);
        AllDocEmptyView = findViewById(R.id.viewEmptyAllDoc);
        buttonAll = findViewById(R.id.buttonAll);
        buttonTxt = findViewById(R.id.buttonTxt);
        buttonExcel = findViewById(R.id.buttonExcel);
        buttonPdf = findViewById(R.id.buttonPdf);
        // The adapter must exist before refreshAllData or enableOrDisableSelectMode call
        // notifyDataSetChanged.
        adapter = new NormalAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        iv_locked_file_1 = findViewById(R.id.iv_locked_file_1);
        iv_locked_file_2 = findViewById(R.id.iv_locked_file_2);
        iv_locked_file_3 = findViewById(R.id.iv_locked_file_3);
        iv_locked_file_4 = findViewById(R.id.iv_locked_file_4);

        bottomImageHome = (ImageView) findViewById(R.id.bottomImageHome);
        bottomImageDocs = (ImageView) findViewById(R.id.bottomImageDocs);
        bottomImageTools = (ImageView) findViewById(R.id.bottomImageTools);
        bottomImageSetting = (ImageView) findViewById(R.id.bottomImageSetting);

        bottomTextHome = (TextView) findViewById(R.id.bottomTextHome);
        bottomTextDocs = (TextView) findViewById(R.id.bottomTextDocs);
        bottomTextTools = (TextView) findViewById(R.id.bottomTextTools);
        bottomTextSetting = (TextView) findViewById(R.id.bottomTextSetting);

        topButtonOCR = findViewById(R.id.topButtonOCR);
        topButtonOCRHandWriting = findViewById(R.id.topButtonOCR_Handwriting);
        topButtonIDCard = findViewById(R.id.topButtonIDCard);
        topButtonExcel = findViewById(R.id.topButtonExcel);
        textViewFile1 = (TextView) findViewById(R.id.fileName1);
        textViewFile2 = (TextView) findViewById(R.id.fileName2);
        textViewFile3 = (TextView) findViewById(R.id.fileName3);
        textViewFile4 = (TextView) findViewById(R.id.fileName4);
        viewEmptyDoc = findViewById(R.id.viewEmptyDoc);
        loadingView = (ScannerLoadingView) findViewById(R.id.loadingView);
        cameraButton = findViewById(R.id.cameraButton);
        settingButton = findViewById(R.id.settingButton);
        pdfView1 = (ImageView) findViewById(R.id.pdf_preview1);
        pdfView2 = (ImageView) findViewById(R.id.pdf_preview2);
        pdfView3 = (ImageView) findViewById(R.id.pdf_preview3);
        pdfView4 = (ImageView) findViewById(R.id.pdf_preview4);
        logoView1 = (ImageView) findViewById(R.id.file_logo1);
        logoView2 = (ImageView) findViewById(R.id.file_logo2);
        logoView3 = (ImageView) findViewById(R.id.file_logo3);
        logoView4 = (ImageView) findViewById(R.id.file_logo4);
        rlpdfView1 = (RelativeLayout) findViewById(R.id.rl_pdf_preview1);
        rlpdfView2 = (RelativeLayout) findViewById(R.id.rl_pdf_preview2);
        rlpdfView3 = (RelativeLayout) findViewById(R.id.rl_pdf_preview3);
        rlpdfView4 = (RelativeLayout) findViewById(R.id.rl_pdf_preview4);

        // INVISIBLE rather than GONE keeps each slot's space in the layout while it is empty.
        rlpdfView1.setVisibility(View.INVISIBLE);
        rlpdfView2.setVisibility(View.INVISIBLE);
        rlpdfView3.setVisibility(View.INVISIBLE);
        rlpdfView4.setVisibility(View.INVISIBLE);

        findViewById(R.id.rl_ocr_content_handwriting).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_main_ocr_handwriting).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_ocr_content).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_main_ocr).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_main_empty).setVisibility(View.GONE);
        findViewById(R.id.ll_main_empty_handwriting).setVisibility(View.GONE);
    }

    /**
     * The first resume follows onCreate, whose background load fills the previews itself. Each
     * later resume refreshes them to pick up documents added, changed or deleted in other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstOpenAllDocs) {
            isFirstOpenAllDocs = false;
        } else {
            initPdfPreview();
        }
    }

    /**
     * Dismisses any dialog still showing so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (mPasswordDialog != null && mPasswordDialog.isShowing()) {
            mPasswordDialog.dismiss();
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * Back works in stages. It first leaves select mode, then returns to the home page from the
     * docs or tools page, and only on the home page uses a two-press exit. Example: presses at 0 s
     * and 1.5 s kill the process; presses at 0 s and 3 s show the toast twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSelectMode) {
                enableOrDisableSelectMode();
                return true;
            } else if (findViewById(R.id.page_home).getVisibility() != View.VISIBLE) {
                iv_top_logo.setVisibility(View.VISIBLE);
                findViewById(R.id.page_home).setVisibility(View.VISIBLE);
                findViewById(R.id.page_all_docs).setVisibility(View.GONE);
                findViewById(R.id.page_tools).setVisibility(View.GONE);
                bottomImageHome.setImageResource(R.mipmap.ic_home);
                bottomImageDocs.setImageResource(R.mipmap.ic_docs_unselected);
                bottomImageTools.setImageResource(R.mipmap.ic_tools_unselected);
                bottomImageSetting.setImageResource(R.mipmap.ic_setting_unselected);
                return true;
            } else {
                // More than 2000 ms since the last toast counts as a first press: show the toast
                // and restart the window.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, getResources().getString(R.string.string_exit_app_tips),
                            Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    // Ends the whole process rather than just finishing this activity.
                    AppUtils.killAppProcess(this);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Makes the clicked slot's document current in MyDocManager, then opens an editor by type:
     * text to DocEditActivity, Excel to ExcelEditActivity, any other type to DocPreviewActivity.
     * Encrypted documents only get the protected-file dialog. A clickType outside 1 to 4 leaves
     * the previously current document in place.
     */
    private void intentToEditFile(int clickType){
        switch (clickType) {
            case 1:{
                MyDocManager.getInstance().setCurrentEditDoc(myDocData1);
            }
            break;
            case 2:{
                MyDocManager.getInstance().setCurrentEditDoc(myDocData2);
            }
            break;
            case 3:{
                MyDocManager.getInstance().setCurrentEditDoc(myDocData3);
            }
            break;
            case 4:{
                MyDocManager.getInstance().setCurrentEditDoc(myDocData4);
            }
            break;
        }

        if (!MyDocManager.getInstance().getCurrentEditDoc().isEncrypted()) {
            // The usage gate applies only to unencrypted documents, just before one is opened.
            if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
            if (MyDocManager.getInstance().getCurrentEditDoc().isTxtFile()) {
                startActivity(new Intent(MainActivity.this, DocEditActivity.class));
            } else if (MyDocManager.getInstance().getCurrentEditDoc().isExcelFile()) {
                startActivity(new Intent(MainActivity.this, ExcelEditActivity.class));
            } else {
                startActivity(new Intent(MainActivity.this, DocPreviewActivity.class));
            }
        } else {
            showPDFHasEncryptedDialog();
        }
    }

    /**
     * Checks camera permission, then a free-use gate: users who are neither VIP nor on the free
     * version are stopped once the stored count exceeds 2. Counts 0, 1 and 2 pass, so three
     * launches are free. The count is stored before the camera opens.
     */
    private void openScanEraserCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_eraser_use_times = SharedPreferencesUtil.
                getInt(MainActivity.this, "LOCAL_ERASER_USE_TIMES_EXCEL", 0);
        int max_use_time_when_free = 2;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_eraser_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_ERASER_USE_TIMES_EXCEL", local_eraser_use_times + 1);
        Intent intent = new Intent(MainActivity.this, CameraActivity.class);
        // The eraser and test-paper entries open the same CameraActivity with selectContent 20 and
        // differ only in isOpenEraserHandWrite.
        intent.putExtra("isOpenEraserHandWrite", true);
        intent.putExtra("selectContent", 20);
        startActivity(intent);
    }

    /**
     * Same gate as the eraser camera with its own counter: three free launches, then the purchase
     * screen.
     */
    private void openScanTestPaperCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_eraser_use_times = SharedPreferencesUtil.
                getInt(MainActivity.this, "LOCAL_TEST_PAPER_USE_TIMES_EXCEL", 0);
        int max_use_time_when_free = 2;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_eraser_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_TEST_PAPER_USE_TIMES_EXCEL", local_eraser_use_times + 1);
        Intent intent = new Intent(MainActivity.this, CameraActivity.class);
        intent.putExtra("isOpenEraserHandWrite", false);
        intent.putExtra("selectContent", 20);
        startActivity(intent);
    }

    /**
     * Excel OCR camera. Its limit of 1 allows two free launches: stored counts 0 and 1 pass, and 2
     * is blocked.
     */
    private void openScanOCRExcelCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_ocr_use_times = SharedPreferencesUtil.getInt(MainActivity.this, "LOCAL_OCR_USE_TIMES_EXCEL", 0);
        int max_use_time_when_free = 1;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_ocr_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_OCR_USE_TIMES_EXCEL", local_ocr_use_times + 1);
        Intent intent = new Intent(MainActivity.this, CameraExcelActivity.class);
        // Request code 99: result extras decide in onActivityResult whether the Excel, OCR text or
        // PDF editor opens.
        startActivityForResult(intent, 99);
    }

    /**
     * Handwriting OCR has a limit of 3, so stored counts 0 to 3 pass: four free launches.
     */
    private void openScanOCRHandWritenCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_ocr_use_times = SharedPreferencesUtil.getInt(MainActivity.this, "LOCAL_OCR_HAND_WRITEN_USE_TIMES", 0);
        int max_use_time_when_free = 3;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_ocr_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_OCR_HAND_WRITEN_USE_TIMES", local_ocr_use_times + 1);
        Intent intent = new Intent(MainActivity.this, CameraOCRActivity.class);
        // Both OCR cameras open CameraOCRActivity. What differs is the static OCRManager.mOcrType
        // set by the button handler.
        startActivityForResult(intent, 99);
    }

    /**
     * Standard OCR uses its own counter, separate from handwriting, with the same limit of four
     * free launches.
     */
    private void openScanOCRCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_ocr_use_times = SharedPreferencesUtil.getInt(MainActivity.this, "LOCAL_OCR_USE_TIMES", 0);
        int max_use_time_when_free = 3;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_ocr_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_OCR_USE_TIMES", local_ocr_use_times + 1);
        Intent intent = new Intent(MainActivity.this, CameraOCRActivity.class);
        startActivityForResult(intent, 99);
    }

    /**
     * Photo translation has a limit of 2, so stored counts 0, 1 and 2 pass: three free launches.
     */
    private void openTranslateCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_camera_translate_use_times = SharedPreferencesUtil.getInt(MainActivity.this,
                "LOCAL_CAMERA_TRANSLATE_USE_TIMES", 0);
        int max_use_time_when_free = 2;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_camera_translate_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_CAMERA_TRANSLATE_USE_TIMES",
                local_camera_translate_use_times + 1);
        Intent intent = new Intent(MainActivity.this, CameraTranslateActivity.class);
        startActivity(intent);
    }

    /**
     * ID photo has the same three free launches under its own counter.
     */
    private void openScanIDPhotoCamera() {
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(
                    MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                    MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                    Manifest.permission.CAMERA);
            return;
        }
        boolean isIsVIP = APIUtils.isIsVIP();
        int local_id_photo_use_times = SharedPreferencesUtil.getInt(MainActivity.this,
                "LOCAL_ID_PHOTO_USE_TIMES", 0);
        int max_use_time_when_free = 2;
        if (!isIsVIP && !APIUtils.isFreeVersion() && (local_id_photo_use_times > max_use_time_when_free)) {
            APIUtils.toBuyVip(MainActivity.this); // use out times
            return;
        }
        // 更新次数
        SharedPreferencesUtil.putInt(MainActivity.this, "LOCAL_ID_PHOTO_USE_TIMES", local_id_photo_use_times + 1);
        Intent intent = new Intent(MainActivity.this, IDPhotoActivity.class);
        startActivity(intent);
    }

    /**
     * Checks the total-usage gate and the permission the mode needs, then starts a screen. Modes 3
     * to 7 go to ChooseImageOrCameraActivity for result 99 after setting static mode flags; all
     * others go to CameraActivity with no result. Example: 15 from the scan buttons checks camera
     * permission and opens CameraActivity with selectContent 15.
     */
    protected void startScan(int preference) {
        if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;

        // Modes 5, 6 and 7 need storage access; every other mode needs the camera.
        if (preference == 5 || preference == 6 || preference == 7) { // modes 5-7 need storage access
            if (!PermissionUtil.checkMediaPermission(this)) { // 请求文件读取权限
                showPermissionApplyDialog(
                        MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                        MainActivity.this.getResources().getString(R.string.dialog_permission_media_content),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        } else {
            if (!PermissionUtil.checkCameraPermission(this)) { // 请求摄像头权限
                showPermissionApplyDialog(
                        MainActivity.this.getResources().getString(R.string.dialog_permission_title),
                        MainActivity.this.getResources().getString(R.string.dialog_permission_camera_content),
                        Manifest.permission.CAMERA);
                return;
            }
        }
        if (preference == 3 || preference == 4 || preference == 5 || preference == 6 || preference == 7) {
            // All four static flags are rewritten on each call from the current preference, so a
            // flag set for an earlier mode does not carry over.
            ScanConstants.setCameraScanModeOCR(preference == 3);
            ScanConstants.setIsMediaScanModeOCR(preference == 6);
            ScanConstants.setIsMediaScanModeSignature(preference == 7);
            ScanConstants.setIsMediaScanModeCertificate(preference == 8);
            Intent intent = new Intent(this, ChooseImageOrCameraActivity.class);
            intent.putExtra("selectContent", preference);
            startActivityForResult(intent, 99);
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("selectContent", preference);
            startActivity(intent);
        }
    }

    /**
     * On API 30 (R) and above it uses ACTION_PICK on MediaStore images, limited to JPEG and PNG
     * MIME types. Below that it uses a chooser over ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE.
     * Both return with request code 2001.
     */
    private void imageToPdf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] mimeTypes = {"image/jpg", "image/jpeg", "image/png"};
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(intent, 2001);
        } else {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),
                    2001);
        }
    }

    /**
     * On a worker thread, decodes each picked image, saves it as a cached JPEG and adds it to the
     * multi-document list, then opens HandleMultiDocsActivity on the UI thread. A failing image is
     * logged and skipped, and the next screen still opens even if every image failed.
     */
    private void handleMultiImagesFromGallery(final Intent data) {
        loadingView.show(getResources().getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ClipData present means the picker returned one or more items. Otherwise the
                // single URI comes from getData.
                ClipData newData = data.getClipData();

                if (newData != null) { // mulit clip data
                    for (int j = 0; j < newData.getItemCount(); ++j) {
                        final Uri imageUri = newData.getItemAt(j).getUri();

                        try {
                            Bitmap mMediaBitmap = BitmapUtils.getBitmapFromUri(MainActivity.this, imageUri, true);
                            String newJpegFilePath = JPGUtil.saveToLocalCacheAsJpeg(mMediaBitmap);

                            CropCacheUtil.addJpegToMultiDocsFileLists(newJpegFilePath, mMediaBitmap);
                            // Recycled right after saving, so each loop pass holds one decoded
                            // bitmap at a time.
                            BitmapUtils.recycleBitmap(mMediaBitmap);
                            Log.d("SSQQLL", "imageUri " + j + " = " + imageUri.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            startActivity(new Intent(MainActivity.this, HandleMultiDocsActivity.class));
                        }
                    });
                } else { // single data
                    // Single-image path: the same decode, save and add steps for the one URI.
                    final Uri imageUri = data.getData();

                    try {
                        Bitmap mMediaBitmap = BitmapUtils.getBitmapFromUri(MainActivity.this, imageUri, true);
                        String newJpegFilePath = JPGUtil.saveToLocalCacheAsJpeg(mMediaBitmap);

                        CropCacheUtil.addJpegToMultiDocsFileLists(newJpegFilePath, mMediaBitmap);
                        BitmapUtils.recycleBitmap(mMediaBitmap);
                        Log.d("SSQQLL", "imageUri = " + imageUri);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            startActivity(new Intent(MainActivity.this, HandleMultiDocsActivity.class));
                        }
                    });
                }


            }
        }).start();
    }

    /**
     * Dispatches on requestCode. Each file-picker branch turns the returned URI into a path and
     * File, checks the file type, and otherwise shows a toast naming the expected type. Nothing
     * here handles 100 from the settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 only logs whether an in-app update succeeded, was cancelled or failed.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                Log.d("GooglePlayUpdate", "应用内更新成功");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("GooglePlayUpdate", "应用内更新, 用户取消");
            } else {
                // There was an error during the flow
                Log.d("GooglePlayUpdate", "应用内更新，遇到错误");
            }
        } // 应用内更新

        // Any non-null data is processed for 2001, without a resultCode check.
        if (requestCode == 2001) {
            if (data != null) {
                handleMultiImagesFromGallery(data);
            }

        } else if (requestCode == 99) {
            // Only a successful scan with data opens an editor. The Excel flag is checked before
            // the OCR flag, and with neither set the result is treated as a PDF scan.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("scannedResultOCRExcel", false)) {
                    intentToOCRExcelEdit(); // Excel OCR
                } else {
                    if (data.getBooleanExtra("scannedResultOCR", false)) {
                        intentToOCREdit();
                    } else {
                        intentToPDFEdit();
                    }
                }
                // Refreshes the previews so the document just inserted appears first when this
                // screen returns.
                initPdfPreview();
            }
        } else if (requestCode == 102) {
            if (data != null) {
                String path = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File file = OfficeUtils.getChooseFileFromStringPath(path);
                // The three office branches differ only in the type check and the toast text.
                // requestCode itself travels as INTENT_EXTRA_PDF_TYPE_FROM, so
                // PdfFromOfficeActivity gets 102, 103 or 104.
                if (PdfUtils.isDocxFile(file)) {
                    Intent intent = new Intent(MainActivity.this, PdfFromOfficeActivity.class);
                    intent.putExtra(PdfFromOfficeActivity.INTENT_EXTRA_PDF_TYPE_FROM, requestCode);
                    intent.putExtra(PdfFromOfficeActivity.INTENT_EXTRA_OFFICE_PATH, path);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_docx_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 103) {
            if (data != null) {
                String path = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File file = OfficeUtils.getChooseFileFromStringPath(path);
                if (PdfUtils.isXlsAndXlsxFile(file)) {
                    Intent intent = new Intent(MainActivity.this, PdfFromOfficeActivity.class);
                    intent.putExtra(PdfFromOfficeActivity.INTENT_EXTRA_PDF_TYPE_FROM, requestCode);
                    intent.putExtra(PdfFromOfficeActivity.INTENT_EXTRA_OFFICE_PATH, path);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_excel_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 104) {
            if (data != null) {
                String path = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File file = OfficeUtils.getChooseFileFromStringPath(path);
                if (PdfUtils.isPptxFile(file)) {
                    Intent intent = new Intent(MainActivity.this, PdfFromOfficeActivity.class);
                    intent.putExtra(PdfFromOfficeActivity.INTENT_EXTRA_PDF_TYPE_FROM, requestCode);
                    intent.putExtra(PdfFromOfficeActivity.INTENT_EXTRA_OFFICE_PATH, path);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_pptx_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 105) {
            if (data != null) {
                String path = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File file = OfficeUtils.getChooseFileFromStringPath(path);

                // Text to PDF runs on the main thread. The whole file becomes one STRING brick,
                // which is merged into a PDF named by timestamp, inserted at the head of the list,
                // made current and opened in DocPreviewActivity.
                if (PdfUtils.isTxtFile(file)) {
                    List<PdfBrick> newData = new ArrayList<PdfBrick>();
                    PdfBrick normalBrick = new PdfBrick();
                    normalBrick.setFormat(PdfBrick.Format.STRING);
                    normalBrick.setWords(FileUtils.readTxt(file));
                    newData.add(normalBrick);

                    String docFileName = FileUtils.createDocFileNameByTimestamp();
                    File newPdfFile = PdfUtils.mergeMultiPdfByTxt(newData, docFileName);

                    MyDocData rawDocData = new MyDocData(newPdfFile, null);
                    MyDocManager.getInstance().insertDocDataToHead(rawDocData);
                    MyDocManager.getInstance().setCurrentEditDoc(rawDocData);
                    // The return value is discarded; the call runs so the thumbnail exists before
                    // the preview needs it.
                    rawDocData.getJpgFile(); // create jpg
                    startActivity(new Intent(MainActivity.this, DocPreviewActivity.class));
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_txt_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 109) {
            if (data != null) {
                String path = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File file = OfficeUtils.getChooseFileFromStringPath(path);

                if (PdfUtils.isPdfFile(file)) {
                    importPDFFile(file);
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_pdf_file), Toast.LENGTH_SHORT).show();
                }
            }
        }else if (requestCode == 106) {
            if (data != null) {
                String filePath = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                // Unlike the other branches, this one builds the File straight from the path.
                File selectedFile = new File(filePath);

                if (PdfUtils.isPdfFile(selectedFile)) {
                    stripePDFText(selectedFile);
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_pdf_file), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (requestCode == 107) {
            if (data != null) {
                String filePath = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File pdfFile = OfficeUtils.getChooseFileFromStringPath(filePath);
                if (PdfUtils.isPdfFile(pdfFile)) {
                    // An already encrypted PDF is not encrypted again; the protected-file dialog
                    // shows instead.
                    if (!PdfUtils.isPdfEncrypted(pdfFile)) {

                        encryptPDF(pdfFile);
                    } else {
                        showPDFHasEncryptedDialog();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_pdf_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 108) {
            if (data != null) {
                String filePath = OfficeUtils.getChooseFileResultPath(MainActivity.this, data.getData());
                File pdfFile = OfficeUtils.getChooseFileFromStringPath(filePath);
                if (PdfUtils.isPdfFile(pdfFile)) {
                    // Encrypted PDFs are not exported to JPEG; they get the protected-file dialog.
                    if (!PdfUtils.isPdfEncrypted(pdfFile)) {
                        pdfToSingleJpg(pdfFile);
                    } else {
                        showPDFHasEncryptedDialog();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_pdf_file), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the page selection screen to export pages of the pdf as jpg.
     * @param pdfFile
     */
    private void pdfToSingleJpg(final File pdfFile) {
        // The PDF is wrapped with no thumbnail and made current for the page-selection screen. It
        // is not added to the document list.
        MyDocData rawDocData = new MyDocData(pdfFile, null);
        MyDocManager.getInstance().setCurrentEditDoc(rawDocData);
        startActivity(new Intent(MainActivity.this, PdfPageSelectToJpegActivity.class));
    }

    /**
     * Reuses one password dialog but installs a new listener on every call, so confirm acts on the
     * latest pdfFile. The encrypted copy is named from a localized prefix plus the original name
     * without its extension: prefix P and report.pdf give P_report. The name must contain a dot,
     * since substring(0, -1) throws.
     */
    private void encryptPDF(final File pdfFile) {
        if (mPasswordDialog == null) {
            mPasswordDialog = new InputPasswordDialog(MainActivity.this); // 密码输入框
        }
        mPasswordDialog.setBtnClickLstener(new InputPasswordDialog.OnClickListener() {
            @Override
            public void onConfirm(String password) {
                String filename = pdfFile.getName();
                String preName = MainActivity.this.getResources().getString(R.string.encrypt_file_name_head_string);
                String newName = preName + "_" + filename.substring(0, filename.lastIndexOf("."));
                File newPdfFile = PdfUtils.encryptPDFFile(pdfFile, newName, password, password);
                // The thumbnail comes from the unencrypted source, stored under the new name.
                File newJpegFile = PdfUtils.getPdfThumbnailFile(pdfFile, newName); // pdf到图片转换后图片文件路径
                MyDocData rawDocData = new MyDocData(newPdfFile, newJpegFile);
                // add to user record
                MyDocManager.getInstance().insertDocDataToHead(rawDocData);
                // Refreshes the previews so the encrypted copy shows at the head of the list.
                initPdfPreview();

                Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(
                        R.string.dialog_string_tips_file_protect_finish), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }
        });
        mPasswordDialog.show();
        // The keyboard is requested after show, once the dialog window exists.
        mPasswordDialog.showSoftKeyboard();
    }

    /**
     * Refuses encrypted PDFs. Otherwise it copies the file into ScanConstants.ALL_DOC_FILE_PATH as
     * a timestamp-named .pdf, inserts the copy first, makes it current and opens the preview. The
     * list refers to the copy, not the picked file, and the copy runs on the main thread.
     */
    private void importPDFFile(final File file) {
        String docFileName = FileUtils.createDocFileNameByTimestamp();
        if (PdfUtils.isPdfEncrypted(file)) {
            showPDFHasEncryptedDialog();
            return;
        }
        File saveFile = new File(ScanConstants.ALL_DOC_FILE_PATH + "/" + docFileName + ".pdf");
        FileUtils.copyFile(file, saveFile);
        MyDocData rawDocData = new MyDocData(saveFile, null);
        MyDocManager.getInstance().insertDocDataToHead(rawDocData);
        MyDocManager.getInstance().setCurrentEditDoc(rawDocData);
        rawDocData.getJpgFile(); // create jpg
        startActivity(new Intent(MainActivity.this, DocPreviewActivity.class));
    }

    /**
     * A null or empty path shows the failure text. Otherwise it shows the success text followed by
     * the path on a new line.
     */
    private void showPDFToJPGSuccessDialog(String savedPath) {
        String strShow = "";
        if (TextUtils.isEmpty(savedPath)) {
            strShow = getResources().getString(R.string.string_pdf_to_img_failed_tips);
        } else {
            strShow = getResources().getString(R.string.string_pdf_to_img_success_path) + "\n" + savedPath;
        }
        final MtgUIDialog dialog = new MtgUIDialog(MainActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(strShow);
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null ) { dialog.dismiss(); }
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Notice for password-protected files. Its OK button dismisses it, while Back and outside
     * touches do not.
     */
    private void showPDFHasEncryptedDialog() {
        final MtgUIDialog dialog = new MtgUIDialog(MainActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_file_protected));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null ) { dialog.dismiss(); }
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * On a worker thread, loads the PDF with PDFBox, extracts all its text with PDFTextStripper,
     * saves it as a text file named after the PDF without its extension, and registers it as the
     * current, newest document with the PDF's thumbnail. Every outcome hides the spinner on the UI
     * thread, then shows the encrypted dialog, a failure toast, or DocEditActivity.
     */
    private void stripePDFText(final File pdfFile) {
        loadingView.show(R.string.loading_string_stripe_pdf_text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (PdfUtils.isPdfEncrypted(pdfFile)) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                showPDFHasEncryptedDialog();
                            }
                        });
                        return ;
                    }
                    PDDocument doc = PDDocument.load(pdfFile);
                    try {
                        String filename = pdfFile.getName();
                        String newName = filename.substring(0, filename.lastIndexOf("."));
                        PDFTextStripper pdfTextStripper = new PDFTextStripper();
                        String stripperText = pdfTextStripper.getText(doc);
                        File newTxtFile = PdfUtils.textTransformTxtFile(stripperText, newName); // txt file
                        File newJpegFile = PdfUtils.getPdfThumbnailFile(pdfFile);
                        MyDocData rawDocData = new MyDocData(newTxtFile, newJpegFile);
                        MyDocManager.getInstance().setCurrentEditDoc(rawDocData);
                        // add to user record
                        MyDocManager.getInstance().insertDocDataToHead(rawDocData);
                    } finally {
                        // Closed in finally so the document is released even when extraction or
                        // file writing throws.
                        doc.close();
                    }
                } catch (Exception e) {
                    // Any failure lands here, including load errors and a file name without a dot,
                    // and returns before the success path.
                    e.printStackTrace();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_doc_edit_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        Intent intent = new Intent(MainActivity.this, DocEditActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * Takes the scanned PDF and thumbnail pending in PdfUtils, inserts them first, makes them
     * current, then clears the pending pair so a later result cannot reuse them. Returns quietly
     * when no PDF is pending.
     */
    private void intentToPDFEdit() {
        File checkFile = PdfUtils.getPdfFile();
        if (checkFile == null) return;
        MyDocData docData = new MyDocData(PdfUtils.getPdfFile(), PdfUtils.getJpgFile());
        MyDocManager.getInstance().insertDocDataToHead(docData);
        MyDocManager.getInstance().setCurrentEditDoc(docData);
        PdfUtils.setCurrentOCRFiles(null, null);
        startActivity(new Intent(MainActivity.this, DocPreviewActivity.class));
    }

    private void intentToOCRExcelEdit() {
        Toast.makeText(MainActivity.this, "表格识别成功!", Toast.LENGTH_SHORT).show();
        File checkFile = OCRUtils.getExcelFile();
        if (checkFile == null) return;
        MyDocData docData = new MyDocData(OCRUtils.getExcelFile(), OCRUtils.getJpgFile());
        MyDocManager.getInstance().insertDocDataToHead(docData);
        MyDocManager.getInstance().setCurrentEditDoc(docData);
        // The pending Excel pair is cleared only after docData is built from it. isNeedRecropJpg
        // is set true before ExcelEditActivity opens.
        OCRUtils.setCurrentOCRExcelFiles(null, null);
        OCRUtils.isNeedRecropJpg = true;
        startActivity(new Intent(MainActivity.this, ExcelEditActivity.class));
    }

    /**
     * Same pattern for OCR text: read the pending text file and thumbnail, register them, clear
     * them, then open the text editor.
     */
    private void intentToOCREdit() {
        File checkFile = OCRUtils.getTxtFile();
        if (checkFile == null) return;
        MyDocData docData = new MyDocData(OCRUtils.getTxtFile(), OCRUtils.getJpgFile());
        MyDocManager.getInstance().insertDocDataToHead(docData);
        MyDocManager.getInstance().setCurrentEditDoc(docData);
        OCRUtils.setCurrentOCRTxtFiles(null, null);
        startActivity(new Intent(MainActivity.this, DocEditActivity.class));
    }

    /**
     * Handles REQUEST_CODE_MEDIA only. Setup resumes only when both READ and WRITE external
     * storage are granted in the same result; for example, read granted but write denied does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtil.REQUEST_CODE_MEDIA) { // 从权限弹窗返回, 如果同意, 初始化之前的动作
            boolean isReadStorageGranted = false;
            boolean isWriteStorageGranted = false;
            for (int i=0; i<permissions.length; ++i) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isReadStorageGranted = true;
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isWriteStorageGranted = true;
                }
            }
            if (isReadStorageGranted && isWriteStorageGranted) {
                // Redoes what failed or was skipped without permission: OCR libraries, the
                // document list and the VIP check.
                OCRUtils.initOCRLibs(MainActivity.this);
                initDocList();
                APIUtils.checkIsVIPUser(getApplicationContext());
            }
        }
    }

    /**
     * Refreshes the grid if the documents page is visible and toggles the home empty view. It then
     * fills up to four preview slots from the head of the list and shows exactly that many.
     * Example: two documents leave index at 2, so slots 1 and 2 show and slots 3 and 4 become
     * INVISIBLE. Any exception is swallowed, leaving the views as far as they got.
     */
    private void initPdfPreview() {
        if (!PermissionUtil.checkMediaPermission(this)) return;
        try {
            List<MyDocData> docDataList = MyDocManager.getInstance().getDocDataList();
            if (findViewById(R.id.page_all_docs).getVisibility() == View.VISIBLE) { // 当前allDocsPage可见
                refreshAllData(showMode);
            }
            viewEmptyDoc.setVisibility(docDataList.isEmpty() ? View.VISIBLE : View.GONE);

            MyDocData pdfData;
            int index = 0;

            for (int i=0; i<docDataList.size(); ++i) {
                pdfData = docDataList.get(i);
                // The fifth item triggers this break, so index stops at 4.
                if (index > 3) { // init preview show at most 4 files
                    break;
                }
                switch (index) {
                    case 0:
                        myDocData1 = pdfData;
                        loadJpg(textViewFile1, pdfView1, logoView1, iv_locked_file_1, myDocData1);
                        break;
                    case 1:
                        myDocData2 = pdfData;
                        loadJpg(textViewFile2, pdfView2, logoView2, iv_locked_file_2, myDocData2);
                        break;
                    case 2:
                        myDocData3 = pdfData;
                        loadJpg(textViewFile3, pdfView3, logoView3, iv_locked_file_3, myDocData3);
                        break;
                    // default is only reached with index 3, because the guard above ends the loop
                    // at 4.
                    default:
                        myDocData4 = pdfData;
                        loadJpg(textViewFile4, pdfView4, logoView4, iv_locked_file_4, myDocData4);
                }
                ++index;
            }
            // Slot n shows only when at least n documents were filled, which keeps leftover slot
            // data hidden.
            rlpdfView1.setVisibility(index >= 1 ? View.VISIBLE : View.INVISIBLE);
            rlpdfView2.setVisibility(index >= 2 ? View.VISIBLE : View.INVISIBLE);
            rlpdfView3.setVisibility(index >= 3 ? View.VISIBLE : View.INVISIBLE);
            rlpdfView4.setVisibility(index >= 4 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Fills one preview slot: the thumbnail through GlideUtils, a logo chosen as PDF, then Excel,
     * with text as the fallback for any other type, the lock badge when encrypted, and the
     * document name.
     */
    private void loadJpg(TextView textView, ImageView pdfImageView, ImageView logoView,
                         View lockedView, MyDocData docData) {
        GlideUtils.loadFromFile(this, docData.getJpgFile(), pdfImageView, 5);
        int logoId = docData.isPdfFile() ? R.mipmap.ic_file_pdf :
                (docData.isExcelFile() ? R.mipmap.ic_file_excel : R.mipmap.ic_file_txt);
        Glide.with(MainActivity.this).load(logoId).into(logoView);
        lockedView.setVisibility(docData.isEncrypted() ? View.VISIBLE : View.GONE);
        textView.setText(docData.getDocName());
    }

    /**
     * Only PDF entries in the selection count. Fewer than two shows a toast; for example, one PDF
     * and two text files selected give a count of 1 and no merge. The confirm button starts
     * mergePdfFiles, which reads selectedDocLists again.
     */
    private void mergeSelectedDocToPDF() {
        List<File> selectedFileList = new ArrayList<>();
        for (MyDocData data : selectedDocLists) {
            if (data.isPdfFile()) {
                selectedFileList.add(data.getDocFile());
            }
        }
        if (selectedFileList.size() <= 1) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_please_select_2_files), Toast.LENGTH_SHORT).show();
            return;
        }
        final MtgUIDialog dialog = new MtgUIDialog(MainActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_merge_file));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_merge_file));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergePdfFiles();
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * On a worker thread, merges the selected PDFs in tap order into a timestamp-named file,
     * copies the first selected PDF's thumbnail under the new name, and inserts the result first.
     * The UI part then leaves select mode, refreshes the previews and grid, scrolls to the top and
     * opens the merged document.
     */
    private void mergePdfFiles() {
        loadingView.show(getResources().getString(R.string.loading_handle_width));
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> pdfList = new ArrayList<>();
                File jpegFile = null;
                for (MyDocData docData : selectedDocLists) {
                    if (docData.isPdfFile()) {
                        pdfList.add(docData.getDocFile());
                        // Only the first PDF's thumbnail is kept for the merged document.
                        if (jpegFile == null) {
                            jpegFile = docData.getJpgFile();
                        }
                    }
                }
                String newFileName = FileUtils.createDocFileNameByTimestamp();
                File newPdfFile = PdfUtils.mergePdfByPdfFiles(pdfList, newFileName);
                JPGUtil.copyJpgFile(jpegFile, newFileName);

                final MyDocData newPdfDocData = new MyDocData(newPdfFile, null);
                MyDocManager.getInstance().insertDocDataToHead(newPdfDocData);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Leaving select mode already clears selectedDocLists. The worker has
                        // finished reading it by this point, so the extra clear below changes
                        // nothing.
                        enableOrDisableSelectMode();
                        initPdfPreview();
                        if (!allDocLists.isEmpty()) {
                            // Scrolls to the head of the list, where the new document was
                            // inserted.
                            recyclerView.scrollToPosition(0);
                        }
                        selectedDocLists.clear();
                        loadingView.hide();
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_merge_finished), Toast.LENGTH_SHORT).show();
                        MyDocManager.getInstance().setCurrentEditDoc(newPdfDocData);
                        startActivity(new Intent(MainActivity.this, DocPreviewActivity.class));
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for confirmation, then for each selected document deletes its original page JPEGs by
     * name and page count and removes it from MyDocManager. Afterwards it leaves select mode and
     * refreshes the previews and grid. An empty selection returns before any dialog.
     */
    private void deleteSelectedDoc() {
        if (selectedDocLists.isEmpty()) return;
        final MtgUIDialog dialog = new MtgUIDialog(MainActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_delete_file));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_delete_file_permanently));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop runs over selectedDocLists, a separate list, so removals from the
                // manager do not disturb it.
                for (MyDocData docData : selectedDocLists) {
                    PdfUtils.deleteAllDocOriginalJpegLocalFile(docData.getDocName(), docData.getPageCount());
                    MyDocManager.getInstance().removeDocData(docData);
                }
                enableOrDisableSelectMode();
                initPdfPreview();
                if (!allDocLists.isEmpty()) {
                    recyclerView.scrollToPosition(0);
                }
                selectedDocLists.clear();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_string_delete_success), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * One document is shared through shareDocFile with its MyDocData; several are shared as a list
     * of their files.
     */
    private void shareSelectedDoc() {
        if (selectedDocLists.isEmpty()) return;
        if (selectedDocLists.size() == 1) {
            MyDocManager.getInstance().shareDocFile(MainActivity.this, selectedDocLists.get(0));
        } else {
            List<File> shareFiles = new ArrayList<>();
            for (MyDocData docData : selectedDocLists) {
                shareFiles.add(docData.getDocFile());
            }
            MyDocManager.getInstance().shareMultiFiles(MainActivity.this, shareFiles);
        }
    }

    /**
     * Binds allDocLists into the two-column grid. It reads the activity's isSelectMode and
     * selectedDocLists directly, so callers must call notifyDataSetChanged after changing either.
     */
    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {
        @Override
        public void onBindViewHolder(VH holder, int position) {
            final MyDocData docData = allDocLists.get(position);
            GlideUtils.loadFromFile(context, docData.getJpgFile(), holder.pdfView, 8);

            int logoId = docData.isPdfFile() ? R.mipmap.ic_file_pdf :
                    (docData.isExcelFile() ? R.mipmap.ic_file_excel : R.mipmap.ic_file_txt);
            Glide.with(context)
                    .load(logoId)
                    .into(holder.logoView);

            holder.lockedFileView.setVisibility(docData.isEncrypted() ? View.VISIBLE : View.GONE);
            holder.fileName.setText(docData.getDocName());
            // Select mode shows the checkbox and a shadow overlay on every item.
            holder.itemSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            holder.shadowLayout.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            if (holder.itemSelect.getVisibility() == View.VISIBLE) {
                // The ticked state is rebuilt from selectedDocLists on every bind, because a
                // recycled holder still shows its previous item's state.
                boolean isSelected = selectedDocLists.contains(docData);
                holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode, tapping the item body does nothing; only itemSelect changes
                    // the selection.
                    if (isSelectMode) return;
                    if (!docData.isEncrypted()) {
                        if (!APIUtils.checkIsUserTotalTimesEnable(MainActivity.this)) return;
                        MyDocManager.getInstance().setCurrentEditDoc(docData); // choose to edit file form list
                        if (docData.isTxtFile()) {
                            startActivity(new Intent(MainActivity.this, DocEditActivity.class));
                        } else if (docData.isExcelFile()) {
                            startActivity(new Intent(MainActivity.this, ExcelEditActivity.class));
                        } else {
                            startActivity(new Intent(MainActivity.this, DocPreviewActivity.class));
                        }
                    } else {
                        showPDFHasEncryptedDialog();
                    }
                }
            });
            holder.itemSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isSelectMode) return;
                    // Acts as a toggle: a second tap removes the document. The icons are then set
                    // from the new membership.
                    if (selectedDocLists.contains(docData)) {
                        selectedDocLists.remove(docData);
                    } else {
                        selectedDocLists.add(docData);
                    }
                    boolean isSelected = selectedDocLists.contains(docData);
                    holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                    holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return allDocLists.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_doc_item, parent, false);
            return new VH(view);
        }

        /**
         * Looks up each item's subviews once per holder, so binding needs no view lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            public View shadowLayout;
            public ImageView logoView;
            public TextView fileName;
            public ImageView pdfView;
            private View lockedFileView;
            public View itemSelect;
            public ImageView imageUnSelected;
            public ImageView imageSelected;

            public VH(View itemView) {
                super(itemView);
                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                logoView = (ImageView) itemView.findViewById(R.id.ic_logo);
                fileName = (TextView) itemView.findViewById(R.id.file_name);
                pdfView = (ImageView) itemView.findViewById(R.id.pdf_preview);
                lockedFileView = itemView.findViewById(R.id.iv_locked_file);
                itemSelect = itemView.findViewById(R.id.itemSelect);
                imageUnSelected = (ImageView) itemView.findViewById(R.id.imageUnSelected);
                imageSelected = (ImageView) itemView.findViewById(R.id.imageSelected);
            }
        }
    }

    private class SettingButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Settings opens with request code 100.
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Carries a fixed scan mode into startScan; the camera and scan-file buttons use 15, the
     * ID-card buttons 10.
     */
    private class ScanButtonClickListener implements View.OnClickListener {
        private int preference;

        public ScanButtonClickListener(int preference) {
            this.preference = preference;
        }

        @Override
        public void onClick(View arg0) {
            startScan(preference);
        }

    }

    /**
     * Toggles select mode. The filter tabs are disabled while selecting so the listed documents
     * stay fixed, the select button changes to cancel, the selection is cleared on both entry and
     * exit, and the adapter refreshes to show or hide checkboxes.
     */
    private void enableOrDisableSelectMode() {
        isSelectMode = !isSelectMode;
        buttonAll.setEnabled(!isSelectMode);
        buttonPdf.setEnabled(!isSelectMode);
        buttonTxt.setEnabled(!isSelectMode);
        buttonExcel.setEnabled(!isSelectMode);
        selectButton.setText(getResources().getString(isSelectMode ?
                R.string.dialog_string_cancel : R.string.dialog_string_select));
        selectedDocLists.clear();
        adapter.notifyDataSetChanged();

        // The bar becomes visible before its show animation, and it is hidden only when the hide
        // animation finishes, so it stays on screen while sliding out.
        if (isSelectMode) {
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
    }

    /**
     * Decodes the whole array. BitmapFactory returns null for data it cannot decode, and a null
     * array throws on data.length.
     */
    private Bitmap convertByteArrayToBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Shows a permission prompt unless one is already showing. Its settings button requests the
     * camera or external-storage permission through PermissionUtil, depending on the permission
     * argument; any other value only closes the prompt.
     */
    private void showPermissionApplyDialog(String titleString, String tipsString, final String permission) {
        // Returning early stops repeated taps on gated buttons from stacking prompts.
        if (permissionDialog != null && permissionDialog.isShowing()) return;
        permissionDialog = new MtgUIDialog(MainActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setTitle(titleString);
        permissionDialog.setShowMsg(tipsString);
        permissionDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setSecBtnText(getResources().getString(R.string.string_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A switch on String compares with equals, so the argument must match the Manifest
                // constant's text exactly.
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        PermissionUtil.applyCameraPermission(MainActivity.this);
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        PermissionUtil.applyMediaPermission(MainActivity.this);
                        break;
                }
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }
}
