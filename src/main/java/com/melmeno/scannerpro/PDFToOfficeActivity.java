/*
 * Shows the current document's PDF pages as a two-column thumbnail grid. It then uploads the PDF
 * for conversion to the format in mFileType, polls the result once a second until the status is
 * Done or Failed, downloads the output into saveDir under the document's name, and offers it for
 * sharing. Slow work runs on worker threads or network callbacks and returns to the main thread
 * through runOnUiThread; a failure at any step hides the loading view, shows a toast and finishes
 * the activity. A select mode lets the user pick pages by index to share, print or delete them.
 * Thumbnails in bitmapList are owned here and recycled when replaced, deleted or on destroy.
 */
package com.melmeno.scannerpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.data.AliPdfToOtherResult;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.DownloadUtil;
import com.melmeno.scannerpro.util.FileUploadUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * PDF转Word、PDF转Excel、PDF转PPT、PDF转文本
 */
public class PDFToOfficeActivity extends Activity implements View.OnClickListener {

    // 编辑模式选择PDF页
    private boolean isSelectedAll;//是否全选

    private TextView tvFileName;
    /**
     * Created the first time the rename entry is tapped and reused afterwards, so its listener is
     * set only once.
     */
    private FileNameEditDialog mFileNameEditDialog;  //文件名称编辑弹窗

    // 文件 view
    private RecyclerView recyclerView;
    /**
     * Reads bitmapList directly for count and content, so every change to that list must be
     * followed by a notify call on this adapter on the main thread.
     */
    private NormalAdapter adapter;

    /**
     * Outer bottom container; llBottomBar inside it is the part that animates, and this view is
     * hidden only after the hide animation ends.
     */
    private View buttomBar; //底部按钮布局
    private View llBottomBar;

    // 分享选择页面 PDF、图片或Word
    private View layoutShareView;
    private View buttonShareToThired, buttonShareCancel;
    private ScannerLoadingView loadingView; //加载View

    /**
     * Set in onCreate; when it is null the activity finishes before any view is built, so every
     * later method can rely on it being set.
     */
    private MyDocData currentEditDoc; // 当前要操作的扫描文档

    private MtgUIDialog permissionDialog; // 权限申请对话框

    private boolean isSelectMode = false;  // 是否处于选择页面模式
    /**
     * Zero-based page indexes in the order they were picked; comparing its size with bitmapList's
     * size is how the code detects that every page is selected.
     */
    private List<Integer> selectedPageLists = new ArrayList<>(); // 被选中的页(不在List中即没有被选中)
    /**
     * The same selected pages held as bitmap references, kept in step with selectedPageLists;
     * deletion removes thumbnails through these references because indexes shift after each
     * removal.
     */
    private List<Bitmap> selectedBitmapLists = new ArrayList<>();
    /**
     * Index of the page that reLoadCurrentPage re-renders and swaps in the grid.
     */
    private int mCurrentEditPosition; // 重新截图使用
    /**
     * Appended to temporary export file names and advanced after each PDF or docx export, so
     * repeated exports get new names, e.g. Scan_1.pdf and then Scan_2.pdf.
     */
    private int mSharedTimes = 1; // 选中-分享 分享次数

    /**
     * One thumbnail per PDF page, where the list index equals the page number minus one;
     * loadBitmapList replaces the whole list.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();// 位图集合
    private ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();// 显示原图页面List


    private TextView tv_select_all_page; // select、cancel
    private TextView shareButton;

    /**
     * While this is false, tapping a thumbnail outside its selection control does nothing.
     */
    private static final boolean PDF_PAGE_CLICKABLE = false; // 暂不允许单页PDF点击

    /**
     * Set only after the converted file has been downloaded and renamed; shareFile shares it and
     * renameDownloadFile keeps its name matched to the document.
     */
    private File mFileDownload; // 格式转换成功 下载下来的文件
    /**
     * Target file extension such as docx, xlsx, pptx or txt. It is sent with the conversion
     * request and also names the local result file.
     */
    private String mFileType; // 分享文件的类型
    /**
     * Cache directory that holds downloaded results and the temporary files built for printing and
     * sharing.
     */
    String saveDir = ScanConstants.PDF_AND_JPG_CACHE_PATH; // 下载文件的保存路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_to_office);
        // Read once on creation, so a later change to the shared constant does not affect a
        // conversion already started on this screen.
        mFileType = ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE; // 当前格式转化的文件类型
        // 获取当前编辑的PDF文档
        currentEditDoc = MyDocManager.getInstance().getCurrentEditDoc();
        // Without a current document nothing can be shown or converted, so the screen closes
        // before initView runs.
        if (currentEditDoc == null) {
            Toast.makeText(PDFToOfficeActivity.this, getResources().getString(R.string.toast_string_doc_edit_failed),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The directory must exist before downloadFile deletes or renames files inside it.
        initCacheDir();
        initView();
        initListener();

        // Starts the chain that runs to the end of the screen's work: render thumbnails, upload,
        // poll, download, then the share prompt.
        loadBitmapList();
    }

    // 初始化缓存路径
    private void initCacheDir() {
        // 创建暂存路径
        FileUtils.checkAndCreateDirectory(saveDir);
    }

    // 能够进入重新截图的页面、截图后结果返回 -》重新加载当前页面
    private void reLoadCurrentPage() {
        // The loading view blocks the screen until the new thumbnail has been swapped in on the
        // main thread.
        loadingView.show(getResources().getString(R.string.re_loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 重新加载新的位图
                final Bitmap newBitmap = OfficeUtils.pdfPageToThunbNail(currentEditDoc.getDocFile(), mCurrentEditPosition);
                // The list and adapter are only touched on the main thread, because the
                // RecyclerView binds from bitmapList there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old bitmap is kept aside and recycled only after the list slot is
                        // replaced and the adapter notified, so the grid never binds a recycled
                        // bitmap.
                        Bitmap bitmap = bitmapList.get(mCurrentEditPosition);
                        bitmapList.set(mCurrentEditPosition, newBitmap);
                        adapter.notifyItemChanged(mCurrentEditPosition);
                        recyclerView.scrollToPosition(mCurrentEditPosition);
                        loadingView.hide();

                        BitmapUtils.recycleBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    // 加载位图List 耗时操作
    private void loadBitmapList() {
        loadingView.show(getResources().getString(R.string.loading));
        // On a reload the old thumbnails are recycled and the adapter is told the list is empty
        // before rendering starts, so no view keeps drawing a recycled bitmap.
        if (!bitmapList.isEmpty()) {
            BitmapUtils.recycleBitmap(bitmapList);
            bitmapList.clear();
            adapter.notifyDataSetChanged();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Renders a thumbnail for every page of the document off the main thread; this is
                // the slow step the loading view covers.
                final ArrayList<Bitmap> list = OfficeUtils.pdfToBitmapThumbnailList(PDFToOfficeActivity.this, currentEditDoc.getDocFile());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity was closed while rendering ran, onDestroy has already
                        // gone over the old list, so the fresh bitmaps are recycled here and the
                        // upload is never started.
                        if (isDestroyed()) {
                            BitmapUtils.recycleBitmap(list);
                            return;
                        }
                        // The reference is replaced rather than filled, so the adapter's next read
                        // sees the new list at once.
                        bitmapList = list;
                        adapter.notifyDataSetChanged();
                        // The loading view is hidden only briefly, since uploadFileConversion
                        // shows it again with its own text right after.
                        loadingView.hide();

                        // 当前PDF-》WORD or PDF-》POWERPOINT or PDF-》Excel
                        uploadFileConversion();
                    }
                });
            }
        }).start();
    }

    /**
     * 上传文件至阿里云进行格式转换,Word、Excel、PowerPoint、
     */
    private void uploadFileConversion() {
        // This loading view stays up through upload, polling and download until handleFileSuccess
        // or handleFailedFinish hides it.
        loadingView.show("正在转换中...");
        // OkHttp runs these callbacks on its own threads, so every UI step below is posted with
        // runOnUiThread.
        FileUploadUtil.getInstance().requestPDFConversion(currentEditDoc.getDocFile(), mFileType,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("PDFConversion", "uploadFileConversion() onFailure = " + e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 失败，返回上一页
                                handleFailedFinish();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An OkHttp body can be read only once, so the text is kept in a local for
                        // both logging and parsing.
                        final String responseData = response.body().string();
                        Log.d("PDFConversion", "uploadFileConversion() onResponse = " + responseData);
                        try {
                            Gson gson = new Gson();
                            final AliPdfToOtherResult resultObj = gson.fromJson(responseData, AliPdfToOtherResult.class);
                            // 10000 is the only response code treated as accepted. A null parse
                            // result or any other exception in this block falls through to
                            // handleFailedFinish, which posts itself to the main thread.
                            if (resultObj.getCode() == 10000) {
                                // 请求成功 ,查询进度 requestQueryResult
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // queryResult creates a Handler bound to the calling
                                        // thread's Looper, so it must be started from the main
                                        // thread; that is why this call is posted.
                                        queryResult(resultObj.getResult().getToken());
                                    }
                                });
                            } else {
                                // 失败，返回上一页
                                handleFailedFinish();
                            }
                        } catch (Exception e) {
                            // 失败，返回上一页
                            handleFailedFinish();
                        }

                    }
                });
    }

    // 查询结果-》递归-》直到 完全失败or成功
    public void queryResult(final String token) {
        // Each call waits 1000 ms before querying, so with one poll in flight at a time the server
        // is asked at most once a second.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Stops the polling chain once the screen is closed, so no request or toast
                // follows a finished activity.
                if (isDestroyed()) {
                    return; // 页面已关闭，不再查询
                }
                FileUploadUtil.getInstance().requestQueryResult(token, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("PDFConversion", "queryResult() onFailure = " + e.toString());
                        // Called straight from the OkHttp thread because handleFailedFinish
                        // switches to the main thread itself.
                        handleFailedFinish();

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String responseString = response.body().string();
                        Log.d("PDFConversion", "queryResult() onResponse = " + responseString);
                        // Parsing runs on the main thread because a further queryResult call needs
                        // the main Looper for its Handler.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Both the result object and its status are read before code
                                    // is checked, so any response missing them throws and ends in
                                    // the catch below. Example:
                                    // {"code":10000,"result":{"status":"Done","fileurl":"u"}}
                                    // leads to downloadFile("u").
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    JSONObject resultObj = jsonObject.getJSONObject("result");
                                    int code = jsonObject.getInt("code");
                                    String status = resultObj.getString("status");

                                    if (code == 10000) {
                                        if ("Done".equals(status)) {
                                            // 处理完PDF，下载文件至本地
                                            String url = resultObj.getString("fileurl");
                                            downloadFile(url);
                                        } else if ("Failed".equals(status)) {
                                            // 失败，返回上一页
                                            handleFailedFinish();
                                        } else {
                                            // Any status other than Done or Failed counts as still
                                            // running, and the same token is queried again one
                                            // second later.
                                            queryResult(token);
                                        }

                                    } else {
                                        // 失败，返回上一页
                                        handleFailedFinish();
                                    }
                                } catch (Exception e) {
                                    // 失败，返回上一页
                                    handleFailedFinish();
                                }
                            }
                        });

                    }
                });
            }
        }, 1000);
    }

    /**
     * 下载文件至本地
     */
    private void downloadFile(final String url) {
        Log.d("PDFConversion", "downloadFile() url = " + url);
        // An earlier result with the same target name is removed first, so the rename after
        // download can take that name.
        FileUtils.deleteFile(new File(saveDir, currentEditDoc.getFileName() + "." + mFileType));
        // handleFileSuccess and handleFailedFinish each post to the main thread, so the listener
        // can call them from whatever thread it runs on.
        DownloadUtil.getInstance().download(url, saveDir, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String filePath) {
                Log.d("PDFConversion", "downloadFile() 文件已保存：" + filePath);
                File file = new File(filePath);
                if (file.exists()) {
                    // 设置为和doc一样的名称
                    File fileNew = new File(saveDir, currentEditDoc.getFileName() + "." + mFileType);
                    // A failed rename is treated like any other conversion failure and closes the
                    // screen.
                    if (file.renameTo(fileNew)) {
                        handleFileSuccess(fileNew);
                    } else {
                        handleFailedFinish();
                    }
                } else {
                    handleFailedFinish();
                }
            }

            @Override
            public void onDownloading(int progress) {
                // Progress is only logged; the loading view keeps its conversion text until the
                // end.
                Log.d("PDFConversion", "downloadFile() 已下载" + progress + "%");
            }

            @Override
            public void onDownloadFailed() {
                Log.e("PDFConversion", "downloadFile() failed. url=" + url);
                handleFailedFinish();
            }
        });
    }

    private void handleFileSuccess(final File newFile) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the dialog appears, so the dialog's share button and the top share
                // button both find the file.
                mFileDownload = newFile;
                loadingView.hide();
                Toast.makeText(PDFToOfficeActivity.this, "PDF转换完毕！", Toast.LENGTH_SHORT).show();
                showConversionFinishDialog();
            }
        });

    }

    /**
     * 异常失败
     */
    private void handleFailedFinish() {
        // Shared by every failure path of upload, polling and download. It can be called from any
        // thread and always ends the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.hide();
                Toast.makeText(PDFToOfficeActivity.this, "转换异常，请再试一次！", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 转换完成,提示分享
     */
    private void showConversionFinishDialog() {
        String currentType;
        // Picks the label for the finish message from the extension; an extension not listed here
        // leaves only the exclamation mark.
        switch (mFileType) {
            case "docx": // word
                currentType = "Word！";
                break;
            case "xlsx": // excel
                currentType = "Excel！";
                break;
            case "pptx": // ppt
                currentType = "PPT！";
                break;
            case "txt": //txt
                currentType = "文本！";
                break;
            default:
                currentType = "！";
                break;
        }
        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        // With outside touch and back-key cancel both off, the share button is the only way to
        // close this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg("转换完毕, 点击“分享”导出" + currentType);
        dialog.setFirstBtnText(getResources().getString(R.string.string_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    // Dismisses first, then shares mFileDownload, which handleFileSuccess has
                    // already set.
                    shareFile();
                }
            }
        });

        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    protected void onDestroy() {
        // Recycles every thumbnail; worker tasks still running check isDestroyed and recycle their
        // own output.
        super.onDestroy();
        for (Bitmap bitmap : bitmapList) {
            BitmapUtils.recycleBitmap(bitmap);
        }

        for (ImageView imageView : imageViewList) {
            BitmapUtils.recycleBitmap(imageView);
        }

        // Closing an open permission dialog here prevents it from outliving the activity's window.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

    }


    private void initView() {
        // Looks up the views that later methods toggle; it must run after setContentView and
        // before initListener and loadBitmapList.
        tv_select_all_page = (TextView) findViewById(R.id.tv_select_all_page);
        buttonShareCancel = findViewById(R.id.buttonShareCancel);
        buttonShareToThired = findViewById(R.id.buttonShareToThired);
        layoutShareView = findViewById(R.id.layoutShareView);
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_view);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // top_share_bar
        shareButton = (TextView) findViewById(R.id.tv_share);

        // 底部操作按钮
        buttomBar = findViewById(R.id.layoutBottomBar);
        llBottomBar = findViewById(R.id.llBottomBar);

        tvFileName = (TextView) findViewById(R.id.tv_file_name);

        adapter = new NormalAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Two thumbnails per row; the adapter supplies one item per entry in bitmapList.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        // Shows the document name; the rename dialog later updates this text.
        tvFileName.setText(currentEditDoc.getFileName());

    }

    private void initListener() {
        // Every button is routed to the single onClick switch of this activity.
        findViewById(R.id.buttonShareCancel).setOnClickListener(this);
        findViewById(R.id.buttonShareToThired).setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.ll_edit_file_name).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.buttonShare).setOnClickListener(this);
        findViewById(R.id.llPrint).setOnClickListener(this);
        findViewById(R.id.buttonDelete).setOnClickListener(this);

        findViewById(R.id.tv_select_all_page).setOnClickListener(this);

    }


    /**
     * 进入 or 取消编辑模式
     */
    private void enableOrDisableSelectMode() {
        // Each call flips the mode and resets the selection, so entering and leaving select mode
        // both start with nothing selected.
        isSelectMode = !isSelectMode;

        // 是否全选
        isSelectedAll = false;
        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_select_all_pages));
        tv_select_all_page.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);

        View backButton = findViewById(R.id.backButton);
        // The back button is hidden while selecting, leaving the select-all control in that spot.
        backButton.setVisibility(isSelectMode ? View.GONE : View.VISIBLE);

        // Both selection lists are cleared together so they stay in step.
        selectedPageLists.clear();
        selectedBitmapLists.clear();

        // 恢复状态
        adapter.notifyDataSetChanged();
        // On entry the container is shown before the slide-in starts; on exit it stays visible
        // until the slide-out finishes, so the animation can be seen.
        if (isSelectMode) {
            buttomBar.setVisibility(View.VISIBLE);
            AnimationUtil.animationShowPopBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                }
            });
        } else {
            // 底部滑动消失
            AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                    buttomBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1004 re-renders the page at mCurrentEditPosition; result 1007 appends a newly
        // captured page to the end of the PDF.
        if (requestCode == 1004) {
            // 重新截图成功
            if (resultCode == Activity.RESULT_OK) {
                reLoadCurrentPage();
            }
        } else if (requestCode == 1007) {
            // 继续扫描，图片结果返回
            if (resultCode == Activity.RESULT_OK) {
                // Runs only when a captured bitmap is still cached and not recycled; otherwise the
                // result is ignored.
                if (CropCacheUtil.getBitmapReTakePhoto() != null && !CropCacheUtil.getBitmapReTakePhoto().isRecycled()) {
                    loadingView.show(getResources().getString(R.string.loading_handle_width));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 新添加的页码
                            final int addPosition = currentEditDoc.getPageCount();
                            Bitmap newBitmap = CropCacheUtil.getBitmapReTakePhoto();
                            // 保存高清图
                            PdfUtils.savePdfOriginalJpegToLocal(newBitmap, currentEditDoc.getDocName(), addPosition);

                            // 插入PDF文档至PDF尾部
                            PdfUtils.insertNewPageToPdfTail(currentEditDoc.getDocFile().getAbsolutePath(), newBitmap);
                            // The thumbnail is made before the cached photo is recycled on the
                            // next step, which would leave nothing to scale.
                            final Bitmap thumbnail = BitmapUtils.scaleBitmapBy480P(newBitmap);

                            // 清除拍照图片的缓存
                            CropCacheUtil.recycleBitmapRetakePhoto();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    // Appended to the end, matching addPosition only while
                                    // bitmapList holds exactly one entry per page.
                                    bitmapList.add(thumbnail);
                                    // 添加成功，更新数据到新加序列
                                    adapter.notifyItemInserted(addPosition);
                                    recyclerView.scrollToPosition(addPosition);
                                }
                            });
                        }
                    }).start();
                }
            }
        }

    }


    @Override
    public void onClick(View v) {
        // Single dispatcher for the buttons wired in initListener.
        switch (v.getId()) {
            // 右上角
            case R.id.tv_share:
                // 分享&导出
                shareFile();
                break;

            // 底部操作栏
            case R.id.buttonDelete:
                deleteSelectedDocPages();
                break;
            case R.id.buttonShare: // 分享选中页
                // 弹出选择框
                if (!selectedPageLists.isEmpty()) {
                    layoutShareView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.buttonShareCancel:
                layoutShareView.setVisibility(View.GONE);
                break;
            case R.id.buttonShareToThired:
                // The picker is hidden before the export starts so its loading view is visible.
                layoutShareView.setVisibility(View.GONE);
                // 分享选择页 PDF、图片或Word
                shareSelectedPages();
                break;
            case R.id.llPrint:
                printSelectedPdfPages();
                break;
            case R.id.backButton:
                finish();
                break;
            case R.id.ll_edit_file_name: // 编辑文件名称
                showFileNameEditDialog();
                break;
            case R.id.tv_select_all_page: // 全选、全不选
                // Select all fills both lists with every index and its bitmap in page order, e.g.
                // three pages give [0, 1, 2]; a second tap clears both.
                isSelectedAll = !isSelectedAll;
                tv_select_all_page.setText(getResources().getString(isSelectedAll ? R.string.string_doc_preview_un_select_all_pages
                        : R.string.string_doc_preview_select_all_pages));
                if (isSelectedAll) {
                    selectedPageLists.clear();
                    selectedBitmapLists.clear();
                    for (int i = 0; i < bitmapList.size(); i++) {
                        selectedPageLists.add(i);
                        selectedBitmapLists.add(bitmapList.get(i));
                    }
                } else {
                    selectedPageLists.clear();
                    selectedBitmapLists.clear();
                }
                adapter.notifyDataSetChanged();
                break;

        }
    }

    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates one preview cell per page without attaching it, as RecyclerView requires.
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_page_preview, parent, false));
        }

        @Override
        public void onBindViewHolder(final VH holder, final int position) {
            // The selection control and shadow are shown only in select mode.
            holder.itemSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            holder.shadowLayout.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            // Page labels are one-based, so position 0 shows 1.
            holder.pageNum.setText((position + 1) + "");
            // A new drawable wraps the shared thumbnail on each bind; the bitmap itself stays
            // owned by bitmapList.
            holder.pageView.setImageDrawable(new BitmapDrawable(getResources(), bitmapList.get(position)));

            // Selected-state icons are set only when the selection control is visible, i.e. in
            // select mode.
            if (holder.itemSelect.getVisibility() == View.VISIBLE) {
                boolean isPageSelected = selectedPageLists.contains(position);
                holder.imageUnSelected.setVisibility(isPageSelected ? View.GONE : View.VISIBLE);
                holder.imageSelected.setVisibility(isPageSelected ? View.VISIBLE : View.GONE);
                holder.viewBorderSelected.setVisibility(isPageSelected ? View.VISIBLE : View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!PDF_PAGE_CLICKABLE) {
                        return;
                    }
                }
            });


            // Toggles this page's selection and updates only this cell instead of rebinding the
            // whole grid.
            holder.itemSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isSelectMode) {
                        return;
                    }

                    if (selectedPageLists.contains(position)) {
                        // The cast makes List.remove take the value rather than an index, e.g.
                        // with [5, 2] selected and position 2, it leaves [5], whereas remove(2)
                        // would be out of bounds.
                        selectedPageLists.remove((Integer) position);
                        // Removes the matching bitmap so selectedBitmapLists stays in step with
                        // the indexes.
                        selectedBitmapLists.remove(bitmapList.get(position));
                    } else {
                        selectedPageLists.add(position);
                        selectedBitmapLists.add(bitmapList.get(position));
                    }

                    // UI 更新
                    boolean pageSelected = selectedPageLists.contains(position);
                    holder.imageUnSelected.setVisibility(pageSelected ? View.GONE : View.VISIBLE);
                    holder.imageSelected.setVisibility(pageSelected ? View.VISIBLE : View.GONE);
                    holder.viewBorderSelected.setVisibility(pageSelected ? View.VISIBLE : View.GONE);

                    // 是否全选
                    if (selectedPageLists.isEmpty()) {
                        isSelectedAll = false;
                        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_select_all_pages));
                    } else if (selectedPageLists.size() == bitmapList.size()) {
                        isSelectedAll = true;
                        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_un_select_all_pages));
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Item count follows the thumbnail list, so pages appear as soon as bitmapList changes
            // and the adapter is notified.
            return bitmapList.size();
        }


        /**
         * Holds the views of one inflated cell, looked up once when the cell is created and reused
         * for each bind.
         */
        class VH extends RecyclerView.ViewHolder {

            public View shadowLayout;
            public TextView pageNum;
            public ImageView pageView;

            public View itemSelect;
            public ImageView imageUnSelected;
            public ImageView imageSelected;
            private View viewBorderSelected;

            public VH(View itemView) {
                super(itemView);

                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                pageNum = (TextView) itemView.findViewById(R.id.tv_page_num);
                pageView = (ImageView) itemView.findViewById(R.id.page_preview);
                itemSelect = itemView.findViewById(R.id.itemSelect);

                viewBorderSelected = itemView.findViewById(R.id.view_border_selected);

                imageUnSelected = (ImageView) itemView.findViewById(R.id.imageUnSelected);
                imageSelected = (ImageView) itemView.findViewById(R.id.imageSelected);

            }
        }
    }

    private void shareFile() {
        // Hands the downloaded result to MyDocManager for a share intent.
        MyDocManager.getInstance().shareNormalFile(PDFToOfficeActivity.this, mFileDownload);
    }

    /**
     * 权限申请
     */
    private void showPermissionApplyDialog(final String title, final String msg, final String permission) {
        // 弹窗
        if (permissionDialog != null && permissionDialog.isShowing()) {
            // At most one permission dialog is shown at a time.
            return;
        }

        permissionDialog = new MtgUIDialog(PDFToOfficeActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);

        permissionDialog.setTitle(title);
        permissionDialog.setShowMsg(msg);

        permissionDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });

        permissionDialog.setSecBtnText(getResources().getString(R.string.string_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings button starts the request that matches the permission; any other
                // permission just closes the dialog.
                switch (permission) {
                    case Manifest.permission.CAMERA: //拍照权限
                        // 申请拍照权限
                        PermissionUtil.applyCameraPermission(PDFToOfficeActivity.this);
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE: // 文件读写权限
                        // 申请文件读写权限
                        PermissionUtil.applyMediaPermission(PDFToOfficeActivity.this);
                        break;
                }

                permissionDialog.dismiss();
            }
        });

        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * 导出新的PDF文件并进行打印
     */
    private void printSelectedPdfPages() {
        // With no page selected there is nothing to print.
        if (selectedPageLists.isEmpty()) { // 没有选择页
            return;
        }

        // When every page is selected the original PDF is printed directly, without building a
        // copy.
        if (bitmapList.size() == selectedPageLists.size()) { // 全选 -》打印整个PDF
            MyDocManager.getInstance().printPdf(PDFToOfficeActivity.this, currentEditDoc.getDocFile());
        } else {
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // Fixed temporary name from the document name, e.g. Scan1 gives
                    // PDF_AND_JPG_CACHE_PATH/Scan1.pdf, overwritten by each partial print.
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc.getFileName() + ".pdf";
                    // 创建新的PDF文档
                    PdfUtils.createNewPdfBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, selectedPageLists);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().printPdf(PDFToOfficeActivity.this, new File(savePathTemp));
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 分享选中的文档页面
     */
    private void shareSelectedPages() {
        // 一页or 多页 or 全部 PDF文档，一页：分享PDF or 分享图片HD
        final RadioButton radioButtonPdf = (RadioButton) findViewById(R.id.radioButton1);
        final RadioButton radioButtonJpg = (RadioButton) findViewById(R.id.radioButton2);

        // The radio buttons choose the format; if neither PDF nor JPG is checked, the pages are
        // exported as a docx file.
        final boolean isSharePdf = radioButtonPdf.isChecked(); // 是否以pdf格式进行分享
        final boolean isShareJpg = radioButtonJpg.isChecked();

        if (isSharePdf) { // 分享pdf
            // All pages selected shares the whole document, so no temporary copy is made.
            if (bitmapList.size() == selectedPageLists.size()) { // 全选 -》分享整个PDF
                MyDocManager.getInstance().sharePdfDoc(PDFToOfficeActivity.this, currentEditDoc);
            } else { // 创建新到PDF文档TEMP 进行分享
                loadingView.show(getResources().getString(R.string.loading_handle_width));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                        // Partial PDF shares get a numbered name, so an earlier share's file is
                        // not overwritten.
                        final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/"
                                + currentEditDoc.getFileName() + "_" + mSharedTimes + ".pdf";
                        // 创建新的PDF文档
                        PdfUtils.createNewPdfBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, selectedPageLists);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                MyDocManager.getInstance().sharePdf(PDFToOfficeActivity.this, new File(savePathTemp));
                            }
                        });
                    }
                }).start();
            }
            // Advances after every PDF share, whole or partial.
            mSharedTimes++;
        } else if (isShareJpg) { // 分享JPG图片
            // 取指定pdf位图高清版本
            loadingView.show(getResources().getString(R.string.loading_handle_width));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // Renders each selected page to an image file in the cache directory and
                    // returns their files.
                    final List<File> imageTempFiles = PdfUtils.getImageFilesByPdfPagesTemp(currentEditDoc.getDocFile().getAbsolutePath(), ScanConstants.PDF_AND_JPG_CACHE_PATH, selectedPageLists);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            // One image goes out as a single JPEG share and several as a
                            // multi-file share; an empty list shares nothing.
                            if (imageTempFiles.size() == 1) { // 分享一张Jpg
                                MyDocManager.getInstance().shareJpg(PDFToOfficeActivity.this, imageTempFiles.get(0));
                            } else if (imageTempFiles.size() > 1) { // 分享多张Jpg
                                MyDocManager.getInstance().shareMultiJpegFiles(PDFToOfficeActivity.this, imageTempFiles);
                            }
                        }
                    });
                }
            }).start();
        } else {  // 导出-》 Word
            loadingView.show(getResources().getString(R.string.loading_handle_width));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Builds a docx from only the selected pages, named like the PDF exports but
                    // with a docx extension.
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // 临时保存路径
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/"
                            + currentEditDoc.getFileName() + "_" + mSharedTimes + ".docx";
                    // 创建新的PDF docx文档
                    PdfUtils.createNewDocxBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(),
                            savePathTemp, selectedPageLists);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();

                            // Shared on the main thread once the file has been written.
                            MyDocManager.getInstance().shareFile(PDFToOfficeActivity.this, new File(savePathTemp));
                        }
                    });
                }
            }).start();
            mSharedTimes++;

        }
    }

    /**
     * 删除选中页，含编辑PDF
     */
    private void deleteSelectedDocPages() {
        // With no page selected the delete dialog is not shown.
        if (selectedPageLists.isEmpty()) { // 没有选择页
            return;
        }


        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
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
                // When every page is selected the whole document is removed instead of editing its
                // PDF.
                if (bitmapList.size() == selectedPageLists.size()) {
                    // 删除本地原图高清相册
                    PdfUtils.deleteAllDocOriginalJpegLocalFile(currentEditDoc.getDocName(), currentEditDoc.getPageCount());

                    // 删除全文PDF
                    MyDocManager.getInstance().setCurrentEditDoc(null);
                    // The current edit document is cleared before the record is removed, and a
                    // full reload is flagged so other screens rebuild their lists.
                    MyDocManager.getInstance().removeDocData(currentEditDoc);
                    MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
                    Toast.makeText(PDFToOfficeActivity.this, getResources().getString(R.string.toast_string_delete_success),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    loadingView.show(getResources().getString(R.string.loading_handle_width));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The page count is read before the PDF changes, so the cleanup of
                            // full-size images uses the original numbering.
                            int pageCount = currentEditDoc.getPageCount();
                            // Removes the selected indexes from the PDF file; full-size images are
                            // deleted only if this succeeds.
                            final boolean result = PdfUtils.deletePdfPages(currentEditDoc.getDocFile().getAbsolutePath(), selectedPageLists);
                            if (result) { // 页面删除成功后再删除其原图
                                // 删除所选原图相册
                                PdfUtils.deleteDocOriginalJpegLocalFile(currentEditDoc.getDocName(), pageCount, selectedPageLists);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    if (result) {
                                        // Thumbnails are removed by reference because indexes
                                        // shift after each removal, e.g. deleting pages 0 and 2 of
                                        // [a, b, c, d] leaves [b, d], whereas removing index 0 and
                                        // then index 2 would drop d.
                                        for (Bitmap bitmap : selectedBitmapLists) {
                                            bitmapList.remove(bitmap);
                                            BitmapUtils.recycleBitmap(bitmap);
                                        }
                                        // Leaves select mode, which also clears both selection
                                        // lists and hides the bottom bar.
                                        enableOrDisableSelectMode();
                                        // 更新相应的UI
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(PDFToOfficeActivity.this, getResources().getString(R.string.toast_string_delete_success),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(PDFToOfficeActivity.this, getResources().getString(R.string.toast_string_save_failed),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }


    // ========================================编辑文件名================================================

    /**
     * 编辑文件名称
     */
    private void showFileNameEditDialog() {
        // The dialog and its listener are built once and reused on later taps.
        if (mFileNameEditDialog == null) {
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String newName) {
                    // A false result from reName is reported as a duplicate name, and neither the
                    // label nor the downloaded file is changed.
                    if (!currentEditDoc.reName(newName)) {
                        Toast.makeText(PDFToOfficeActivity.this,
                                getResources().getString(R.string.dialog_string_rename_duplicate_tips),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Keeps the converted file's name matched to the renamed document.
                        renameDownloadFile(newName);
                        tvFileName.setText(newName);
                        Toast.makeText(PDFToOfficeActivity.this,
                                getResources().getString(R.string.dialog_string_rename_success),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mFileNameEditDialog.show();
        mFileNameEditDialog.showSoftKeyboard();
    }

    /**
     * 重命名下载文件
     */
    private void renameDownloadFile(String newName) {
        // Target is the new name plus the current extension, e.g. Report with xlsx gives
        // saveDir/Report.xlsx; if there is no downloaded file or the rename fails, mFileDownload
        // keeps its old path.
        File fileNew = new File(saveDir, newName + "." + mFileType);
        if (mFileDownload != null && mFileDownload.renameTo(fileNew)) {
            mFileDownload = fileNew;
        }
    }

}
