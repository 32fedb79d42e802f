/*
 * Shows the pages of the document currently being edited, taken from MyDocManager, as a two-column
 * grid of thumbnails, and lets the user open a page, add a page from the camera, rename the
 * document, and select pages to print, share or delete. Thumbnails and PDF work run on background
 * threads, and each result is handed back through runOnUiThread, where bitmapList, the adapter's
 * only data source, is replaced or patched. Selection state lives in isSelectMode,
 * selectedPageLists (page indices) and selectedBitmapLists (those pages' bitmaps); the adapter
 * reads these on bind and its click listeners update them. Request codes 1004 (page detail) and
 * 1007 (camera) route the returning screens back into onActivityResult.
 */
package com.melmeno.scannerpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.scan.CameraReTakeActivity;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself, so every button wired in initListener is routed through the
 * single switch in onClick.
 */
public class DocPreviewActivity extends Activity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private NormalAdapter adapter;
    private boolean isSelectMode = false;   //  是否选择页面状态
    /**
     * Toggled by the select-all button and set by the item listeners when the selection becomes
     * empty or covers every page; reset to false each time select mode is entered or left.
     */
    private boolean isSelectedAll;
    /**
     * Zero-based page indices in the order they were tapped, passed directly to PdfUtils for
     * printing, sharing and deleting; membership is what the adapter draws as selected. Indices
     * are never duplicated, because the item listener toggles and select-all clears before
     * refilling.
     */
    private List<Integer> selectedPageLists = new ArrayList<>();
    /**
     * Kept in step with selectedPageLists so that after a delete the exact Bitmap objects can be
     * removed from bitmapList, whose indices shift as pages go.
     */
    private List<Bitmap> selectedBitmapLists = new ArrayList<>();
    /**
     * One thumbnail per PDF page, list index equal to page index; loadBitmapList swaps in a whole
     * new list, while single-page edits and added pages patch it in place.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private ArrayList<ImageView> imageViewList = new ArrayList<>();
    private View btnAddPage;
    private View buttonShareCancel;
    private View buttonShareToThired;
    private View layoutShareView;
    private View buttomBar;
    private View llBottomBar;
    private TextView selectButton;
    private TextView tv_select_all_page;
    private MyDocData currentEditDoc;
    private FileNameEditDialog mFileNameEditDialog;
    private TextView tvFileName;
    private ScannerLoadingView loadingView;
    /**
     * Index of the page last opened in the detail screen; reLoadCurrentPage re-renders it and
     * loadBitmapList scrolls back to it.
     */
    private int mCurrentEditPosition;
    private int mSharedTimes = 1;
    /**
     * Kept as a field so showPermissionApplyDialog can refuse to stack a second dialog and
     * onDestroy can dismiss a showing one.
     */
    private MtgUIDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_preview);
        // The document arrives through the MyDocManager singleton, not the intent; with none set
        // nothing can be shown, so the screen closes before any view is set up.
        currentEditDoc = MyDocManager.getInstance().getCurrentEditDoc();
        if (currentEditDoc == null) {
            Toast.makeText(this, getResources().getString(R.string.toast_string_doc_edit_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Order matters: initView creates the adapter and loading view that loadBitmapList uses
        // straight away.
        initView();
        initListener();
        loadBitmapList(true);
    }

    /**
     * Re-renders only the page at mCurrentEditPosition after the detail screen returns RESULT_OK,
     * swapping one thumbnail instead of rebuilding the whole list.
     */
    private void reLoadCurrentPage() {
        loadingView.show(getResources().getString(R.string.re_loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap newBitmap = OfficeUtils.pdfPageToThunbNail(currentEditDoc.getDocFile(), mCurrentEditPosition);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old bitmap is recycled only after the new one is in the list and the
                        // item is marked changed, so the grid does not rebind a recycled bitmap.
                        final Bitmap tempBitmap = bitmapList.get(mCurrentEditPosition);
                        bitmapList.set(mCurrentEditPosition, newBitmap);
                        adapter.notifyItemChanged(mCurrentEditPosition);
                        recyclerView.scrollToPosition(mCurrentEditPosition);
                        loadingView.hide();
                        BitmapUtils.recycleBitmap(tempBitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * isFirstLoad picks the loading message and decides whether to scroll back to
     * mCurrentEditPosition afterwards.
     */
    private void loadBitmapList(final boolean isFirstLoad) {
        loadingView.show(getResources().getString(isFirstLoad ? R.string.loading : R.string.re_loading));
        // Existing thumbnails are recycled and the list cleared, with the adapter notified, before
        // rendering starts, so the grid shows nothing rather than drawing recycled bitmaps while
        // it waits.
        if (!bitmapList.isEmpty()) {
            BitmapUtils.recycleBitmap(bitmapList);
            bitmapList.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Bitmap> list = OfficeUtils.pdfToBitmapThumbnailList(DocPreviewActivity.this, currentEditDoc.getDocFile());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity was destroyed while pages were rendering, the new
                        // bitmaps are recycled instead of being attached to a dead screen.
                        if (isDestroyed()) {
                            BitmapUtils.recycleBitmap(list);
                            return;
                        }
                        // The field is pointed at the new list rather than filled from it; the
                        // adapter reads bitmapList on every call, so it picks up the new list.
                        bitmapList = list;
                        adapter.notifyDataSetChanged();
                        if (!isFirstLoad) {
                            recyclerView.scrollToPosition(mCurrentEditPosition);
                        }
                        loadingView.hide();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every thumbnail still held by the grid when the screen goes away.
        for (Bitmap bitmap : bitmapList) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        for (ImageView imageView : imageViewList) {
            BitmapUtils.recycleBitmap(imageView);
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    private void initView() {
        tv_select_all_page = (TextView) findViewById(R.id.tv_select_all_page);
        btnAddPage = findViewById(R.id.btn_add_page);
        buttonShareCancel = findViewById(R.id.buttonShareCancel);
        buttonShareToThired = findViewById(R.id.buttonShareToThired);
        layoutShareView = findViewById(R.id.layoutShareView);
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        selectButton = (TextView) findViewById(R.id.tv_select);
        buttomBar = findViewById(R.id.layoutBottomBar);
        llBottomBar = findViewById(R.id.llBottomBar);
        tvFileName = (TextView) findViewById(R.id.tv_file_name);

        // The adapter must exist before loadBitmapList runs, since loading notifies it even before
        // data arrives.
        adapter = new NormalAdapter();
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        // Two columns, so page N sits in row N / 2; for example index 3 is the second cell of the
        // second row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        tvFileName.setText(currentEditDoc.getFileName());
    }

    private void initListener() {
        findViewById(R.id.btn_add_page).setOnClickListener(this);
        findViewById(R.id.buttonShareCancel).setOnClickListener(this);
        findViewById(R.id.buttonShareToThired).setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.ll_edit_file_name).setOnClickListener(this);
        findViewById(R.id.tv_select).setOnClickListener(this);
        findViewById(R.id.buttonShare).setOnClickListener(this);
        findViewById(R.id.llPrint).setOnClickListener(this);
        findViewById(R.id.buttonDelete).setOnClickListener(this);
        findViewById(R.id.tv_select_all_page).setOnClickListener(this);
    }

    /**
     * Each call flips select mode and, in both directions, clears both selection lists and resets
     * the select-all label, so entering or leaving always starts with nothing selected.
     */
    private void enableOrDisableSelectMode() {
        isSelectMode = !isSelectMode;
        isSelectedAll = false;
        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_select_all_pages));
        tv_select_all_page.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.backButton).setVisibility(isSelectMode ? View.GONE : View.VISIBLE);
        selectButton.setText(getResources().getString(isSelectMode ? R.string.dialog_string_cancel : R.string.dialog_string_select));
        selectedPageLists.clear();
        selectedBitmapLists.clear();
        // Rebinds every row so the selection controls and shadows appear or disappear with the
        // mode.
        adapter.notifyDataSetChanged();
        // On show, the bar is made visible before its pop-in animation; on hide, it is set GONE
        // only in the animation's end callback so the slide-out can play.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1004 comes from the page detail screen started by a grid tap; 1007 comes from
        // CameraReTakeActivity started by addPage.
        if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK) {  //  刷新当前单页
                reLoadCurrentPage();
            }
        } else if (requestCode == 1007) {
            if (resultCode == Activity.RESULT_OK) {
                // The captured photo is passed through CropCacheUtil's static holder, not the
                // result intent; if it is missing or already recycled, nothing is added.
                if (CropCacheUtil.getBitmapReTakePhoto() != null && !CropCacheUtil.getBitmapReTakePhoto().isRecycled()) {
                    loadingView.show(getResources().getString(R.string.loading_handle_width));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The new page goes at the tail, so its index is the current page
                            // count; a 3-page document gets the new page at index 3, the fourth
                            // cell.
                            final int addPosition = currentEditDoc.getPageCount();
                            final Bitmap bitmap = CropCacheUtil.getBitmapReTakePhoto();
                            //  保存原图
                            PdfUtils.savePdfOriginalJpegToLocal(bitmap, currentEditDoc.getDocName(), addPosition);
                            // 添加一页
                            PdfUtils.insertNewPageToPdfTail(currentEditDoc.getDocFile().getAbsolutePath(), bitmap);
                            // The thumbnail is made from the full photo before
                            // CropCacheUtil.recycleBitmapRetakePhoto is called, since both come
                            // from the same cached bitmap.
                            final Bitmap thumbnail = BitmapUtils.scaleBitmapBy480P(bitmap);
                            CropCacheUtil.recycleBitmapRetakePhoto();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    // Appended to the end so the list index matches addPosition.
                                    bitmapList.add(thumbnail);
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
        switch (v.getId()) {
            case R.id.btn_add_page:
                addPage();
                break;
            case R.id.backButton:
                finish();
                break;
            case R.id.ll_edit_file_name:
                showFileNameEditDialog();
                break;
            case R.id.tv_select:
                enableOrDisableSelectMode();
                break;
            // Selecting all rebuilds both lists from scratch with every index 0..n-1 and its
            // bitmap, keeping them aligned; turning it off empties both.
            case R.id.tv_select_all_page:
                isSelectedAll = !isSelectedAll;
                tv_select_all_page.setText(getResources().getString(isSelectedAll ? R.string.string_doc_preview_un_select_all_pages : R.string.string_doc_preview_select_all_pages));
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
            case R.id.llPrint:
                printSelectedPdfPages();
                break;
            case R.id.buttonShare:
                // The share format panel opens only when at least one page is selected.
                if (!selectedPageLists.isEmpty()) {
                    layoutShareView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.buttonShareCancel:
                layoutShareView.setVisibility(View.GONE);
                break;
            case R.id.buttonShareToThired:
                // The panel is hidden before the share work starts.
                layoutShareView.setVisibility(View.GONE);
                shareSelectedPages();
                break;
            case R.id.buttonDelete:
                deleteSelectedDocPages();
                break;
        }
    }

    private void addPage() {
        // Without camera permission a dialog explains and offers settings instead of opening the
        // camera; with it, the captured page returns under request code 1007.
        if (!PermissionUtil.checkCameraPermission(this)) {
            showPermissionApplyDialog(this.getResources().getString(R.string.dialog_permission_title), this.getResources().getString(R.string.dialog_permission_camera_content), Manifest.permission.CAMERA);
            return;
        }
        startActivityForResult(new Intent(this, CameraReTakeActivity.class), 1007);
    }

    private void showPermissionApplyDialog(String title, String msg, final String permission) {
        // Returns early while a permission dialog is already showing, so repeated taps never stack
        // dialogs.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setTitle(title);
        permissionDialog.setShowMsg(msg);
        permissionDialog.setFirstBtnText(this.getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setSecBtnText(this.getResources().getString(R.string.string_settings), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings button requests the permission named by the string; any other
                // string just dismisses the dialog.
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        PermissionUtil.applyMediaPermission(DocPreviewActivity.this);
                        break;
                    case Manifest.permission.CAMERA:
                        PermissionUtil.applyCameraPermission(DocPreviewActivity.this);
                        break;
                }
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    private void printSelectedPdfPages() {
        // With nothing selected, printing does nothing.
        if (selectedPageLists.isEmpty()) return;
        // Since indices are distinct, a selection as large as the page list means every page is
        // chosen, so the original file is printed without building a copy.
        if (bitmapList.size() == selectedPageLists.size()) {
            MyDocManager.getInstance().printPdf(this, currentEditDoc.getDocFile());
        } else {
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // The temporary file is named after the document in the shared cache
                    // directory, so each partial print reuses the same path.
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc.getFileName() + ".pdf";
                    PdfUtils.createNewPdfBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, selectedPageLists);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().printPdf(DocPreviewActivity.this, new File(savePathTemp));
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The format comes from the radio buttons: radioButton1 shares a PDF, radioButton2 shares JPEG
     * images, and neither checked falls through to a DOCX built from the selected pages.
     */
    private void shareSelectedPages() {
        RadioButton radioButtonPdf = (RadioButton) findViewById(R.id.radioButton1);
        RadioButton radioButtonJpeg = (RadioButton) findViewById(R.id.radioButton2);
        boolean shareAsPdf = radioButtonPdf.isChecked();
        boolean shareAsJpg = radioButtonJpeg.isChecked();
        if (shareAsPdf) {
            // Same shortcut as printing: with all pages selected the stored document is shared as
            // it is.
            if (bitmapList.size() == selectedPageLists.size()) {
                MyDocManager.getInstance().sharePdfDoc(this, currentEditDoc);
            } else {
                loadingView.show(getResources().getString(R.string.loading_handle_width));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                        final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc.getFileName() + "_" + mSharedTimes + ".pdf";
                        PdfUtils.createNewPdfBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, selectedPageLists);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                MyDocManager.getInstance().sharePdf(DocPreviewActivity.this, new File(savePathTemp));
                            }
                        });
                    }
                }).start();
            }
            // Incremented in both PDF paths, including the whole-document one that builds no
            // temporary file.
            mSharedTimes++;
        } else if (shareAsJpg) {
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // One image file is produced per selected page in the cache directory, in the
                    // order PdfUtils returns them.
                    final List<File> imageTempFiles = PdfUtils.getImageFilesByPdfPagesTemp(currentEditDoc.getDocFile().getAbsolutePath(),
                            ScanConstants.PDF_AND_JPG_CACHE_PATH, selectedPageLists);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            // One file goes to a single-file share and several to a multi-file
                            // share; an empty list shares nothing.
                            if (imageTempFiles.size() == 1) {
                                MyDocManager.getInstance().shareJpg(DocPreviewActivity.this, imageTempFiles.get(0));
                            } else if (imageTempFiles.size() > 1) {
                                MyDocManager.getInstance().shareMultiJpegFiles(DocPreviewActivity.this, imageTempFiles);
                            }
                        }
                    });
                }
            }).start();
        } else {
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // Same naming scheme as the PDF path but with a .docx extension.
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc.getFileName() + "_" + mSharedTimes + ".docx";
                    PdfUtils.createNewDocxBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, selectedPageLists);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().shareFile(DocPreviewActivity.this, new File(savePathTemp));
                        }
                    });
                }
            }).start();
            mSharedTimes++;
        }
    }

    private void deleteSelectedDocPages() {
        // Nothing selected means nothing to delete; otherwise the user must confirm in a
        // non-cancelable dialog.
        if (selectedPageLists.isEmpty()) {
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
                //  删除选中的页面
                if (bitmapList.size() == selectedPageLists.size()) {
                    // Every page selected removes the whole document instead of editing it: its
                    // stored original images are deleted, it is dropped from MyDocManager, a full
                    // reload of documents is flagged and the screen closes without any background
                    // work.
                    PdfUtils.deleteAllDocOriginalJpegLocalFile(currentEditDoc.getDocName(), currentEditDoc.getPageCount());
                    MyDocManager.getInstance().setCurrentEditDoc(null);
                    MyDocManager.getInstance().removeDocData(currentEditDoc);
                    MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
                    Toast.makeText(DocPreviewActivity.this, getResources().getString(R.string.toast_string_delete_success), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                loadingView.show(getResources().getString(R.string.loading_handle_width));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read before deletePdfPages changes the file, so the original-image
                        // cleanup gets the page count from before the delete.
                        int pageCount = currentEditDoc.getPageCount();
                        final boolean result = PdfUtils.deletePdfPages(currentEditDoc.getDocFile().getAbsolutePath(), selectedPageLists);
                        // Original images are removed only after the PDF edit reports success, so
                        // a failed delete leaves both untouched.
                        if (result) { // 页面删除成功后再删除其原图
                            PdfUtils.deleteDocOriginalJpegLocalFile(currentEditDoc.getDocName(), pageCount, selectedPageLists);
                        }
                        // When the first page was among those deleted, a different page now leads
                        // the document, so PdfUtils.getPdfThumbnailFile is called again for it.
                        if (result && selectedPageLists.contains(0)) {
                            PdfUtils.getPdfThumbnailFile(currentEditDoc.getDocFile(), currentEditDoc.getDocName());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                if (result) {
                                    // Pages are removed by bitmap rather than index because
                                    // indices shift: deleting pages 1 and 3 of 5 by index would,
                                    // after removing 1, find the old page 3 at index 2.
                                    for (Bitmap bitmap : selectedBitmapLists) {
                                        bitmapList.remove(bitmap);
                                        BitmapUtils.recycleBitmap(bitmap);
                                    }
                                    // Select mode is on here, so this call leaves it and clears
                                    // both selection lists after the bitmaps are already gone.
                                    enableOrDisableSelectMode();
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(DocPreviewActivity.this, getResources().getString(R.string.toast_string_delete_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    // On failure the grid and selection are left unchanged and
                                    // only a failure message is shown.
                                    Toast.makeText(DocPreviewActivity.this, getResources().getString(R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showFileNameEditDialog() {
        // The dialog and its listener are created once and reused on later opens.
        if (mFileNameEditDialog == null) {
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String fileName) {
                    // A false return from reName is reported as a duplicate name and the title
                    // label keeps the old name.
                    if (!currentEditDoc.reName(fileName)) {
                        Toast.makeText(DocPreviewActivity.this, DocPreviewActivity.this.getResources().getString(R.string.dialog_string_rename_duplicate_tips), Toast.LENGTH_SHORT).show();
                    } else {
                        tvFileName.setText(fileName);
                        Toast.makeText(DocPreviewActivity.this, DocPreviewActivity.this.getResources().getString(R.string.dialog_string_rename_success), Toast.LENGTH_SHORT).show();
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
     * Binds each grid cell to bitmapList by position, drawing selection from the activity's own
     * fields and writing taps back to them.
     */
    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public void onBindViewHolder(final VH holder, final int position) {
            holder.itemSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            holder.shadowLayout.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            // Page numbers are shown 1-based: position 0 reads "1".
            holder.pageNum.setText("" + (position + 1));
            // Each bind wraps the shared thumbnail in a new drawable; the bitmap itself stays
            // owned by bitmapList.
            holder.pageView.setImageDrawable(new BitmapDrawable(getResources(), bitmapList.get(position)));
            // Selection marks are only refreshed when the selection control is visible, that is in
            // select mode.
            if (holder.itemSelect.getVisibility() == View.VISIBLE) {
                boolean isSelected = selectedPageLists.contains(position);
                holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                holder.viewBorderSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            // The listeners are re-created on every bind and capture the bound position; the grid
            // is rebound after changes that move pages.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode tapping the page itself does nothing; only the selection
                    // control toggles.
                    if (isSelectMode) {
                        return;
                    }
                    mCurrentEditPosition = position;
                    Intent intent = new Intent(DocPreviewActivity.this, DocPageDetailActivity.class);
                    // The detail screen receives the page index and PDF path as extras; RESULT_OK
                    // back under 1004 triggers reLoadCurrentPage.
                    intent.putExtra("DocPageDetailPosition", mCurrentEditPosition);
                    intent.putExtra("DocPageDetailFilePath", currentEditDoc.getDocFile().getAbsolutePath());
                    startActivityForResult(intent, 1004);
                }
            });
            holder.itemSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isSelectMode) {
                        return;
                    }
                    if (selectedPageLists.contains(position)) {
                        // Cast to Integer so List.remove(Object) removes the value, not
                        // remove(int) by index; with list [5] and position 5, remove(5) would be
                        // out of range.
                        selectedPageLists.remove((Integer) position);
                        // Removes the same Bitmap object that was added with this position,
                        // keeping both lists aligned.
                        selectedBitmapLists.remove(bitmapList.get(position));
                    } else {
                        selectedPageLists.add(position);
                        selectedBitmapLists.add(bitmapList.get(position));
                    }
                    // Only this cell's marks are redrawn rather than rebinding the whole grid.
                    boolean isSelected = selectedPageLists.contains(position);
                    holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                    holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                    holder.viewBorderSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

                    // An empty selection resets the select-all label, and a selection covering
                    // every page switches it to unselect.
                    if (selectedPageLists.isEmpty()) {
                        isSelectedAll = false;
                        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_select_all_pages));
                    } else if (selectedPageLists.size() == bitmapList.size()){
                        isSelectedAll = true;
                        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_un_select_all_pages));
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count follows bitmapList, so the grid is empty while pages are still loading.
            return bitmapList.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_page_preview, parent, false);
            return new VH(view);
        }

        /**
         * Caches the child views of one item_doc_page_preview cell so binding does not repeat the
         * view lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            public View itemSelect;
            public View shadowLayout;
            public ImageView pageView;
            public ImageView imageUnSelected;
            public ImageView imageSelected;
            public TextView pageNum;
            private View viewBorderSelected;

            public VH(View itemView) {
                super(itemView);
                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                pageNum = (TextView) itemView.findViewById(R.id.tv_page_num);
                pageView = (ImageView) itemView.findViewById(R.id.page_preview);
                viewBorderSelected = itemView.findViewById(R.id.view_border_selected);
                itemSelect = itemView.findViewById(R.id.itemSelect);
                imageUnSelected = (ImageView) itemView.findViewById(R.id.imageUnSelected);
                imageSelected = (ImageView) itemView.findViewById(R.id.imageSelected);
            }
        }
    }
}
