/*
 * Shows a thumbnail of every page of the document being edited, taken from MyDocManager, in a
 * two-column grid. From here the whole PDF can be converted to another format, one page can be
 * opened for detail editing, the document can be renamed, and a select mode lets the user share,
 * print or delete chosen pages. Thumbnails are rendered on background threads and handed back to
 * the UI thread, which is the only place bitmapList, the list the adapter reads, is assigned or
 * changed. Select mode keeps two parallel lists, page indexes and their bitmaps, which are always
 * cleared or filled together. onDestroy recycles the bitmaps still held.
 */
package com.melmeno.scannerpro.receive;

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
import com.melmeno.scannerpro.DocPageDetailActivity;
import com.melmeno.scannerpro.PDFToOfficeActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.util.FileSizeUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every clickable control registered in initListener routes through the single onClick below,
 * which dispatches on the view id.
 */
public class ReceivePDFConversionActivity extends Activity implements View.OnClickListener {

    private TextView selectButton;
    private TextView tv_select_all_page;
    private View buttomBar;
    private View llBottomBar;
    private TextView tvFileName;
    /**
     * Set once in onCreate from the MyDocManager singleton; every later method assumes it is
     * non-null because onCreate closes the screen early when it is missing.
     */
    private MyDocData currentEditDoc;
    private NormalAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Flipped only by enableOrDisableSelectMode; the adapter reads it on every bind to show the
     * checkboxes and to decide whether a tap opens the page or is ignored.
     */
    private boolean isSelectMode = false;
    /**
     * Drives the select-all label text; reset to false on each mode switch and updated when single
     * taps empty or fill the whole selection.
     */
    private boolean isSelectedAll;
    private FileNameEditDialog mFileNameEditDialog;//重命名弹窗
    private MtgUIDialog permissionDialog;
    private ScannerLoadingView loadingView;
    /**
     * Set when a tile is tapped outside select mode; reLoadCurrentPage re-renders this page, and a
     * full reload scrolls back to it.
     */
    private int mCurrentEditPosition;//当前编辑页面的坐标位置
    /**
     * Zero-based page indexes in tap order, or ascending after select all; passed as-is to
     * PdfUtils for printing, sharing and deleting.
     */
    private List<Integer> selectedPageLists = new ArrayList<>();//存放已选的页面的坐标
    /**
     * Holds the bitmaps of the same pages as selectedPageLists, kept in step with it, so deletion
     * can remove thumbnails by identity instead of by index.
     */
    private List<Bitmap> selectedBitmapLists = new ArrayList<>();
    /**
     * One thumbnail per page, where list index equals page index and adapter position;
     * loadBitmapList replaces the whole list object.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Each ImageView held here has its bitmap recycled in onDestroy.
     */
    private ArrayList<ImageView> imageViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_preview);

        // The document arrives through the MyDocManager singleton rather than the Intent; without
        // one, a failure toast is shown and the method returns before any view is initialised.
        currentEditDoc = MyDocManager.getInstance().getCurrentEditDoc();
        if (currentEditDoc == null) {
            Toast.makeText(ReceivePDFConversionActivity.this, getResources().getString(R.string.toast_string_doc_edit_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // initView must run first because it creates adapter and loadingView, which loadBitmapList
        // uses straight away.
        initView();
        initListener();
        loadBitmapList(true);
    }

    /**
     * 重新加载当前编辑页面图片
     */
    private void reLoadCurrentPage() {
        // Re-renders only page mCurrentEditPosition off the main thread and swaps it into
        // bitmapList on the UI thread. The old bitmap is recycled last, after the list and adapter
        // point at the new one, so the grid never binds a recycled bitmap.
        loadingView.show(getResources().getString(R.string.re_loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The index is the one stored on the last tile tap; tapping the third tile stores
                // 2, so page index 2 is rendered again.
                final Bitmap newBitmap = OfficeUtils.pdfPageToThunbNail(currentEditDoc.getDocFile(), mCurrentEditPosition);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap tempBitmap = bitmapList.get(mCurrentEditPosition);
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
     * 加载缩略图列表
     */
    private void loadBitmapList(final boolean isFirstLoad) {
           // The loading text differs between the first load and a reload, chosen by isFirstLoad.
           loadingView.show(getResources().getString(isFirstLoad ? R.string.loading : R.string.re_loading));
           // Old thumbnails are recycled, the list emptied and the adapter told before rendering
           // starts, so the grid shows nothing rather than drawing recycled bitmaps while the new
           // list is built.
           if (!bitmapList.isEmpty()) {
               BitmapUtils.recycleBitmap(bitmapList);
               bitmapList.clear();
               adapter.notifyDataSetChanged();
           }
           new Thread(new Runnable() {
            @Override
            public void run() {
                // Renders a thumbnail for every page of the PDF on the worker thread; the result
                // is only handed to bitmapList on the UI thread below.
                final ArrayList<Bitmap> list = OfficeUtils.pdfToBitmapThumbnailList(ReceivePDFConversionActivity.this, currentEditDoc.getDocFile());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen was destroyed while rendering ran, onDestroy has already
                        // passed over the old list, so these new bitmaps are recycled here instead
                        // of being stored.
                        if (isDestroyed()) {
                            BitmapUtils.recycleBitmap(list);
                            return;
                        }
                        // Replaces the list reference; the selection lists are left untouched.
                        bitmapList = list;
                        adapter.notifyDataSetChanged();
                        // A first load stays at the top of the grid; a reload scrolls back to the
                        // page last opened.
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
        // Frees every thumbnail bitmap still held in the grid list.
        for (Bitmap bitmap : bitmapList) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        for (ImageView iv : imageViewList) {
            BitmapUtils.recycleBitmap(iv);
        }
        // Closes a permission dialog that is still showing so its window does not outlive the
        // activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {permissionDialog.dismiss();}
    }

    private void initView() {
        tv_select_all_page = findViewById(R.id.tv_select_all_page);
        loadingView = findViewById(R.id.loading_view);
        recyclerView = findViewById(R.id.recyclerView);
        selectButton = findViewById(R.id.tv_select);
        buttomBar = findViewById(R.id.layoutBottomBar);
        llBottomBar = findViewById(R.id.llBottomBar);
        tvFileName = findViewById(R.id.tv_file_name);
        adapter = new NormalAdapter();
        recyclerView = findViewById(R.id.recyclerView);
        // Two columns, with adapter position i showing page i.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        tvFileName.setText(currentEditDoc.getFileName());
    }

    private void initListener() {
        // Each button is bound to this activity, so all taps land in onClick.
        findViewById(R.id.btn_pdf_to_img).setOnClickListener(this);
        findViewById(R.id.btn_pdf_to_word).setOnClickListener(this);
        findViewById(R.id.btn_pdf_to_excel).setOnClickListener(this);
        findViewById(R.id.btn_pdf_to_ppt).setOnClickListener(this);
        findViewById(R.id.btn_pdf_to_txt).setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.ll_edit_file_name).setOnClickListener(this);
        findViewById(R.id.tv_select).setOnClickListener(this);
        findViewById(R.id.buttonShare).setOnClickListener(this);
        findViewById(R.id.llPrint).setOnClickListener(this);
        findViewById(R.id.buttonDelete).setOnClickListener(this);
        findViewById(R.id.tv_select_all_page).setOnClickListener(this);
    }

    /**
     * 编辑模式
     */
    private void enableOrDisableSelectMode() {
        // Each call flips the mode and clears both selection lists and the select-all state, so
        // entering or leaving select mode always starts with nothing selected.
        isSelectMode = !isSelectMode;
        isSelectedAll = false;
        tv_select_all_page.setText(getResources().getString(R.string.string_doc_preview_select_all_pages));
        tv_select_all_page.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.backButton).setVisibility(isSelectMode ? View.GONE : View.VISIBLE);
        // The top-right button reads cancel in select mode and save otherwise; onClick gives it
        // the matching action.
        selectButton.setText(getResources().getString(isSelectMode ? R.string.dialog_string_cancel : R.string.string_save));
        selectedPageLists.clear();
        selectedBitmapLists.clear();
        // Rebinds every tile so checkboxes and shadows appear or disappear.
        adapter.notifyDataSetChanged();
        // The bottom bar container is shown before the slide-in animation. On exit it is hidden
        // only in the animation's end callback, so the slide-out stays visible until it finishes.
        if (isSelectMode) {
            buttomBar.setVisibility(View.VISIBLE);
            AnimationUtil.animationShowPopBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {@Override
            public void onFinish() {
            }});
        } else {
            AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {@Override
            public void onFinish() {buttomBar.setVisibility(View.GONE);}});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1004 is the request code used when a tile opens DocPageDetailActivity; only an OK result
        // re-renders that one page.
        if (requestCode == 1004 && resultCode == RESULT_OK) {
            reLoadCurrentPage();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                finish();
                break;
            // The four conversion buttons pass a target extension to pdfToOther. The image button
            // instead toggles select mode, from which pages are shared as images.
            case R.id.btn_pdf_to_excel:
                pdfToOther("xlsx");
                break;
            case R.id.btn_pdf_to_img:
                enableOrDisableSelectMode();
                break;
            case R.id.btn_pdf_to_ppt:
                pdfToOther("pptx");
                break;
            case R.id.btn_pdf_to_txt:
                pdfToOther("txt");
                break;
            case R.id.btn_pdf_to_word:
                pdfToOther("docx");
                break;
            case R.id.buttonDelete:
                deleteSelectedDocPages();
                break;
            case R.id.buttonShare:
                shareSelectedPages();
                break;
            case R.id.llPrint:
                printSelectedPdfPages();
                break;
            case R.id.ll_edit_file_name:
                showFileNameEditDialog();
                break;
            // In select mode this button cancels the selection; otherwise it closes the screen.
            case R.id.tv_select:
                if (isSelectMode) {
                    enableOrDisableSelectMode();
                } else {
                    finish();
                }
                break;
            case R.id.tv_select_all_page:
                // Toggles select all. Both lists are cleared first so earlier single taps leave no
                // duplicates, then filled in page order. With 3 pages this gives [0, 1, 2] and the
                // three matching bitmaps.
                isSelectedAll = !isSelectedAll;
                tv_select_all_page.setText(getResources().getString(isSelectedAll ?
                        R.string.string_doc_preview_un_select_all_pages : R.string.string_doc_preview_select_all_pages));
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

    private void pdfToOther(String fileType) {
        // A file the size check rejects at limit 8 only gets the tip dialog and is not converted.
        if (FileSizeUtil.isFileOverSizeM(currentEditDoc.getDocFile(), 8)) {
            showFileOverSizeDialog();
            return;
        }
        // The target type is passed through a static field in ScanConstants, not an Intent extra.
        // This screen closes once PDFToOfficeActivity is started.
        ScanConstants.PDF_TO_OFFICE_CURRENT_TYPE = fileType;
        startActivity(new Intent(this, PDFToOfficeActivity.class));
        finish();
    }

    private void showFileOverSizeDialog() {
        // A one-button tip dialog: the third button is given null text and listener. Because it
        // cannot be cancelled by touch or back, only OK closes it.
        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_oversize));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_ok), new View.OnClickListener() {@Override
        public void onClick(View view) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }});
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showPermissionApplyDialog(String title, String msg, final String permission) {
        // Only one permission dialog is shown at a time; a call while one is visible does nothing.
        if (permissionDialog != null && permissionDialog.isShowing()) {return;}
        permissionDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setTitle(title);
        permissionDialog.setShowMsg(msg);
        permissionDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {@Override
        public void onClick(View view) {
            permissionDialog.dismiss();
        }});
        permissionDialog.setSecBtnText(getResources().getString(R.string.string_settings), new View.OnClickListener() {@Override
        public void onClick(View view) {
            // The settings button picks the PermissionUtil call by the permission string; any
            // other string only dismisses the dialog.
            switch (permission) {
                case Manifest.permission.CAMERA:
                    PermissionUtil.applyCameraPermission(ReceivePDFConversionActivity.this);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    PermissionUtil.applyMediaPermission(ReceivePDFConversionActivity.this);
                    break;
            }
           permissionDialog.dismiss();
        }});
        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * 打印选中页面
     */
    private void printSelectedPdfPages() {
        // With nothing selected, printing does nothing.
        if (selectedPageLists.isEmpty()) {
            return;
        }
        // When every page is selected, the original file is printed directly. Otherwise the
        // selected pages are first copied into a temporary PDF named after the document. For a
        // 5-page file with [0, 3] selected, that temporary PDF has two pages.
        if (bitmapList.size() == selectedPageLists.size()) {
            MyDocManager.getInstance().printPdf(ReceivePDFConversionActivity.this, currentEditDoc.getDocFile());
        } else {
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The cache directory is created if needed before the temporary PDF is written
                    // into it; printing then happens on the UI thread.
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc.getFileName() + ".pdf";
                    PdfUtils.createNewPdfBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, selectedPageLists);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().printPdf(ReceivePDFConversionActivity.this, new File(savePathTemp));
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 分享选中页面
     */
    private void shareSelectedPages() {
        // Renders the selected pages to image files in the cache directory on a worker thread,
        // then shares them from the UI thread.
        loadingView.show(getResources().getString(R.string.loading_handle_width));
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                final List<File> imageTempFiles = PdfUtils.getImageFilesByPdfPagesTemp(currentEditDoc.getDocFile().getAbsolutePath(),
                        ScanConstants.PDF_AND_JPG_CACHE_PATH, selectedPageLists);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Select mode is left before sharing, which clears the selection; the
                        // image files already exist by then.
                        if (isSelectMode) {enableOrDisableSelectMode();}
                        loadingView.hide();
                        // One file uses the single-image share and several use the multi-file
                        // share. An empty result shares nothing, though select mode has still been
                        // left.
                        if (imageTempFiles.size() == 1) {
                            MyDocManager.getInstance().shareJpg(ReceivePDFConversionActivity.this, imageTempFiles.get(0));
                        } else if (imageTempFiles.size() > 1 ) {
                            MyDocManager.getInstance().shareMultiJpegFiles(ReceivePDFConversionActivity.this, imageTempFiles);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 删除选中页面
     */
    private void deleteSelectedDocPages() {
        // With nothing selected, no confirmation dialog is shown.
        if (selectedPageLists.isEmpty()) {return;}
        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_delete_file));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_delete_file_permanently));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {dialog.dismiss();}
        });
        dialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting every page deletes the whole document. Its original images are
                // removed, it is cleared as the current edit document and removed from the
                // manager, and a flag asks for the stored document list to be reloaded. Then the
                // screen closes.
                if (bitmapList.size() == selectedPageLists.size()) {
                    PdfUtils.deleteAllDocOriginalJpegLocalFile(currentEditDoc.getDocName(), currentEditDoc.getPageCount());
                    MyDocManager.getInstance().setCurrentEditDoc(null);
                    MyDocManager.getInstance().removeDocData(currentEditDoc);
                    MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
                    Toast.makeText(ReceivePDFConversionActivity.this, getResources().getString(R.string.toast_string_delete_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    loadingView.show(getResources().getString(R.string.loading_handle_width));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The page count is captured before deletePdfPages runs, so the
                            // original-image cleanup gets the count from before the pages were
                            // removed.
                            int pageCount = currentEditDoc.getPageCount();
                            final boolean result = PdfUtils.deletePdfPages(currentEditDoc.getDocFile().getAbsolutePath(), selectedPageLists);
                            if (result) { // 页面删除成功后再删除其原图
                                PdfUtils.deleteDocOriginalJpegLocalFile(currentEditDoc.getDocName(), pageCount, selectedPageLists);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    if (result) {
                                        // Thumbnails are removed by bitmap identity, not index,
                                        // because indexes shift as items go. Removing positions 1
                                        // then 3 from five items by index would hit the wrong
                                        // thumbnail the second time. Each removed bitmap is then
                                        // recycled.
                                        for (Bitmap bitmap : selectedBitmapLists) {
                                            bitmapList.remove(bitmap);
                                            BitmapUtils.recycleBitmap(bitmap);
                                        }
                                        // Leaving select mode also clears both selection lists,
                                        // which now refer to page numbers from before the
                                        // deletion.
                                        enableOrDisableSelectMode();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(ReceivePDFConversionActivity.this, getResources().getString(R.string.toast_string_delete_success), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // On failure the thumbnails, select mode and selection are
                                        // left as they were.
                                        Toast.makeText(ReceivePDFConversionActivity.this, getResources().getString(R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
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

    /**
     * 文件重命名
     */
    private void showFileNameEditDialog() {
        // The rename dialog and its listener are created on first use and reused afterwards.
        if (mFileNameEditDialog == null) {
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String fileName) {
                    // reName returning false shows the duplicate-name tip and leaves the header
                    // label unchanged.
                    if (!currentEditDoc.reName(fileName)) {
                        Toast.makeText(ReceivePDFConversionActivity.this
                                , getResources().getString(R.string.dialog_string_rename_duplicate_tips), Toast.LENGTH_SHORT).show();
                    } else {
                        // The header label changes only after a successful rename.
                        tvFileName.setText(fileName);
                        Toast.makeText(ReceivePDFConversionActivity.this
                                , getResources().getString(R.string.dialog_string_rename_success), Toast.LENGTH_SHORT).show();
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
     * Binds one tile per bitmapList entry, reading the activity's mode and selection fields
     * directly on each bind.
     */
    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_doc_page_preview, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(NormalAdapter.VH holder, final int position) {
            // Checkbox and shadow overlay are visible only in select mode.
            holder.itemSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            holder.shadowLayout.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            // Pages are numbered from 1, so position 0 shows "1".
            holder.pageNum.setText(position + 1 + "");
            // Each bind wraps the shared thumbnail in a new drawable; the bitmap itself stays
            // owned by bitmapList.
            holder.pageView.setImageDrawable(new BitmapDrawable(getResources(), bitmapList.get(position)));
            if (holder.itemSelect.getVisibility() == View.VISIBLE) {//仅处理编辑模式的逻辑
                // Selection state comes from the index list, so a recycled holder shows the state
                // of the page it is now bound to.
                boolean isSelected = selectedPageLists.contains(position);
                holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                holder.viewBorderSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            //整个item的点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tile taps are ignored in select mode. Otherwise the position is stored so
                    // onActivityResult knows which page to re-render, and the position and file
                    // path go to the detail screen as extras.
                    if (isSelectMode) {return;}
                    mCurrentEditPosition = position;
                    Intent intent = new Intent(ReceivePDFConversionActivity.this, DocPageDetailActivity.class);
                    intent.putExtra("DocPageDetailPosition", mCurrentEditPosition);
                    intent.putExtra("DocPageDetailFilePath", currentEditDoc.getDocFile().getAbsolutePath());
                    startActivityForResult(intent, 1004);
                }
            });

            //勾选框按钮点击事件
            holder.itemSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside select mode the checkbox does nothing; inside, both selection lists
                    // are toggled together for this page.
                    if (!isSelectMode) {return;}
                    if (selectedPageLists.contains(position)) {
                        // The Integer cast removes by value, not by index. With [3, 0] selected,
                        // unticking page 0 must drop the value 0; remove(0) on an int would drop
                        // the 3.
                        selectedPageLists.remove((Integer) position);
                        selectedBitmapLists.remove(bitmapList.get(position));
                    } else {
                        selectedPageLists.add(position);
                        selectedBitmapLists.add(bitmapList.get(position));
                    }
                    // Only this holder's views are updated, without notifying the adapter.
                    boolean isSelected = selectedPageLists.contains(position);
                    holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                    holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                    holder.viewBorderSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                    // The select-all label follows the selection: empty shows select all, and
                    // every page selected shows unselect all. Anything in between leaves the label
                    // as it was.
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
            // Grid size always equals the number of thumbnails held, so it is 0 until the first
            // load finishes.
            return bitmapList.size();
        }

        /**
         * Looks up the tile's child views once per holder so binding does not search the layout
         * again.
         */
        class VH extends RecyclerView.ViewHolder {
            public View shadowLayout;
            public TextView pageNum;
            public ImageView pageView;
            private View viewBorderSelected;
            public View itemSelect;
            public ImageView imageUnSelected;
            public ImageView imageSelected;

            public VH(View itemView) {
                super(itemView);
                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                pageNum = itemView.findViewById(R.id.tv_page_num);
                pageView = itemView.findViewById(R.id.page_preview);
                viewBorderSelected = itemView.findViewById(R.id.view_border_selected);
                itemSelect = itemView.findViewById(R.id.itemSelect);
                imageUnSelected = itemView.findViewById(R.id.imageUnSelected);
                imageSelected = itemView.findViewById(R.id.imageSelected);
            }
        }

    }
}
