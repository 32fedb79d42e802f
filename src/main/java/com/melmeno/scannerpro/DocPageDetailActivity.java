/*
 * Shows one page of the current document as a zoomable bitmap and lets the user edit, sign, save,
 * share or export it. The document comes from the MyDocManager singleton, while the page index and
 * the path of the PDF to render come from the launching intent. Long work (rendering, saving,
 * exporting) runs on plain threads and reports back through runOnUiThread behind a loading view.
 * The edit and signature screens return their bitmaps through static fields in CropCacheUtil,
 * which onActivityResult swaps in and marks with mHasEditedBitmap. That flag decides whether back
 * asks before discarding and whether save writes the bitmap into the PDF.
 */
package com.melmeno.scannerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.View.ZoomImageView;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.scan.ReEditPageImageActivity;
import com.melmeno.scannerpro.signature.DocSignatureToOriginalActivity;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Buttons with ids go through onClick below; the rest use their own anonymous listeners.
 */
public class DocPageDetailActivity extends Activity implements View.OnClickListener{

    private ZoomImageView mZoomImageView;
    private Bitmap mPageBitmap;

    private View layoutShareView;
    private MtgUIDialog mDialog;
    private MyDocData currentEditDoc;
    private TextView tvFileName;
    private int mPageIndex;
    private String mDocPath;
    /**
     * Appended to the names of shared PDF and DOCX cache files so that a new file is written each
     * time; for document file name "scan" the first PDF share writes "scan_1.pdf" in the cache
     * folder.
     */
    private int mSharedTimes = 1;  //分享次数，每分享一次加1

    /**
     * A null value hides the edit row, and editing also requires the file to exist on disk.
     */
    private File mCurrentPageOriginJpegFile;//当前页对应的原始jpg文件
    private ScannerLoadingView loadingView;
    /**
     * Set only when an edit or signature result is accepted; it makes back ask for confirmation
     * and lets save write the page.
     */
    private boolean mHasEditedBitmap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_page_detail);
        // The document is read from the shared manager, not the intent; without it the screen
        // shows a toast and closes before any view is set up.
        currentEditDoc = MyDocManager.getInstance().getCurrentEditDoc();
        if(currentEditDoc == null){
            Toast.makeText(this, getResources().getString(R.string.toast_string_doc_edit_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // initView must run before loadPageData, which uses the loading view and the zoom view.
        initView();
        initListener();
        loadPageData();
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCurrentPage();
            }
        });
        findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows the share panel; the format is read from its radio buttons when the
                // confirm button is pressed.
                layoutShareView.setVisibility(View.VISIBLE);

            }
        });
        findViewById(R.id.buttonSaveGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToGallery();
            }
        });
        findViewById(R.id.buttonSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSignatureToCurrentPage();
            }
        });
        findViewById(R.id.buttonShareCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutShareView.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.buttonShareToThired).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutShareView.setVisibility(View.GONE);
                shareCurrentPage();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also releases the bitmaps cached by the edit and signature screens, since the accepted
        // one is used directly as mPageBitmap rather than copied.
        BitmapUtils.recycleBitmap(mPageBitmap);
        BitmapUtils.recycleBitmap(mZoomImageView);
        CropCacheUtil.recycleReEditBitmap();
        CropCacheUtil.recycleBitmapAfterSignatured();
    }

    private void initView() {
        mZoomImageView = (ZoomImageView) findViewById(R.id.zoom_image_view);
        layoutShareView = findViewById(R.id.layoutShareView);
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_view);

        tvFileName = (TextView) findViewById(R.id.tv_file_name);
        tvFileName.setText(currentEditDoc.getDocName());
    }

    private void loadPageData(){
        // Defaults to -1 when the extra is missing; the value is passed as is to the page lookups.
        mPageIndex = getIntent().getIntExtra("DocPageDetailPosition", -1);
        mDocPath = getIntent().getStringExtra("DocPageDetailFilePath");

        mCurrentPageOriginJpegFile = PdfUtils.getPageOriginalJpegFile(currentEditDoc.getFileName(), mPageIndex);
        findViewById(R.id.ll_edit_layout).setVisibility(mCurrentPageOriginJpegFile == null ? View.GONE : View.VISIBLE);

        //加载bitmap
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Renders the page on the worker thread; the result is stored in the field and
                // then shown on the UI thread.
                mPageBitmap = OfficeUtils.pdfToBitmapByIndex(mPageIndex, new File(mDocPath));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        // A null or already recycled render closes the screen without a message.
                        if(mPageBitmap == null || mPageBitmap.isRecycled()){
                            finish();
                        }else{
                            mZoomImageView.setImageBitmap(mPageBitmap);
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        if(mHasEditedBitmap){
            showBackDialog();
        }else{
            finish();
        }
    }

    private void showBackDialog() {
        // Stops repeated back presses from stacking dialogs.
        if(mDialog != null && mDialog.isShowing()){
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
        // Null text and listener for the third button, so only cancel and yes are set.
        mDialog.setThridBtnText(null, null);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                if(mHasEditedBitmap){
                    showBackDialog();
                }else{
                    finish();
                }

                break;
            case R.id.tv_save:
                // Writes only when an edit was accepted and the bitmap is still usable; otherwise
                // RESULT_CANCELED tells the caller nothing changed.
                if(mHasEditedBitmap && mPageBitmap != null && !mPageBitmap.isRecycled()){
                    loadingView.show(getResources().getString(R.string.loading_saving));
                    final Bitmap pageBitmap = BitmapUtils.copyBitmap(mPageBitmap); // 页面关闭时mPageBitmap会被回收
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Writes into the document's own file at page mPageIndex, not into
                            // mDocPath; the copy is recycled afterwards and RESULT_OK is set only
                            // after the write call returns.
                            PdfUtils.replacePdfPage(currentEditDoc.getDocFile().getAbsolutePath(), pageBitmap, mPageIndex);
                            BitmapUtils.recycleBitmap(pageBitmap);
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
                }else{
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1003 is the request code used by editCurrentPage and 1005 the one used by
        // addSignatureToCurrentPage.
        if(requestCode == 1003){
            // Taken only on RESULT_OK with a live cached bitmap; otherwise the page and the edited
            // flag stay as they were.
            if(resultCode == Activity.RESULT_OK && CropCacheUtil.getBitmapReEdit() != null && !CropCacheUtil.getBitmapReEdit().isRecycled()){

                // The old page is recycled before the cached bitmap becomes mPageBitmap itself.
                BitmapUtils.recycleBitmap(mPageBitmap);
                mPageBitmap = CropCacheUtil.getBitmapReEdit();
                mZoomImageView.setImageBitmap(mPageBitmap);
                // Puts the zoom back to the starting scale for the newly set image.
                mZoomImageView.resetToOringinalScale();
                mHasEditedBitmap = true;
            }
        }else if(requestCode == 1005){
            if (resultCode == Activity.RESULT_OK && CropCacheUtil.getBitmapAfterSignatured() != null && !CropCacheUtil.getBitmapAfterSignatured().isRecycled()) {
                BitmapUtils.recycleBitmap(mPageBitmap);
                mPageBitmap = CropCacheUtil.getBitmapAfterSignatured();
                mZoomImageView.setImageBitmap(mPageBitmap);
                // Same swap as the edit result, using the signed bitmap from the cache.
                mZoomImageView.resetToOringinalScale();
                mHasEditedBitmap = true;
            }
        }
    }


    private void saveToGallery() {
        if(mPageBitmap == null || mPageBitmap.isRecycled()){
            return;
        }
        loadingView.show(getResources().getString(R.string.loading_handle_width));
        // The worker recycles this copy after writing it.
        final Bitmap pageBitmap = BitmapUtils.copyBitmap(mPageBitmap); // 页面关闭时mPageBitmap会被回收

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Named from document name and page index, so page 2 of "Invoice" is saved as
                // "Invoice_2.jpg".
                String fileName = currentEditDoc.getDocName() + "_" + mPageIndex + ".jpg";
                final boolean result = BitmapUtils.saveBitmapToGallery(DocPageDetailActivity.this, pageBitmap, fileName);
                BitmapUtils.recycleBitmap(pageBitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        if(result){
                            Toast.makeText(DocPageDetailActivity.this, getResources().getString(R.string.toast_string_save_success), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(DocPageDetailActivity.this, getResources().getString(R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

    }

    private void addSignatureToCurrentPage() {
        if(mPageBitmap == null || mPageBitmap.isRecycled()){
            return;
        }
        // A copy goes to the signature screen through the cache, so the shown bitmap stays intact
        // until a result is accepted.
        CropCacheUtil.setBitmapSignature(BitmapUtils.copyBitmap(mPageBitmap));
        startActivityForResult(new Intent(this,DocSignatureToOriginalActivity.class),
                1005);
    }

    private void editCurrentPage() {
        // Does nothing when the original JPEG is absent.
        if(mCurrentPageOriginJpegFile != null && mCurrentPageOriginJpegFile.exists()){
            Intent intent = new Intent(this, ReEditPageImageActivity.class);
            intent.putExtra("reEditImageFilePath", mCurrentPageOriginJpegFile.getAbsolutePath());
            startActivityForResult(intent, 1003);
        }
    }

    private void shareCurrentPage() {
        RadioButton rb_share_pdf = (RadioButton) findViewById(R.id.radioButton1);
        RadioButton rb_share_jpg = (RadioButton) findViewById(R.id.radioButton2);
        // PDF is checked first, then JPG; if neither button is checked the page is exported as
        // DOCX.
        boolean isPDF = rb_share_pdf.isChecked();
        boolean isJPG = rb_share_jpg.isChecked();
        if(isPDF){
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Integer> list = new ArrayList<>();
                    // A one-element list, so the new PDF holds only this page.
                    list.add(mPageIndex);
                    //每次分享使用不同的数字，生成不同的文件
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc
                            .getFileName() + "_" + mSharedTimes + ".pdf";
                    // The source is the document's file, so edits not yet saved are not in the
                    // shared PDF.
                    PdfUtils.createNewPdfBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().sharePdf(DocPageDetailActivity.this, new File(savePathTemp));
                        }
                    });

                }
            }).start();
            // Incremented on the UI thread right after the worker is started.
            mSharedTimes++;
        }else if(isJPG){
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    // The JPG branch builds its file inside PdfUtils and does not use or change
                    // the share counter.
                    final File fileJpeg = PdfUtils.getImageFilesByPdfPageTemp(currentEditDoc.getDocFile().getAbsolutePath(), ScanConstants.PDF_AND_JPG_CACHE_PATH, mPageIndex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().shareJpg(DocPageDetailActivity.this, fileJpeg);
                        }
                    });

                }
            }).start();
        }else{
            loadingView.show(getResources().getString(R.string.loading_handle_width));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Integer> list = new ArrayList<>();
                    list.add(mPageIndex);
                    //每次分享使用不同的数字，生成不同的文件
                    FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
                    final String savePathTemp = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + currentEditDoc
                            .getFileName() + "_" + mSharedTimes + ".docx";
                    // Same single-page export as the PDF branch, with a ".docx" name such as
                    // "scan_2.docx" on the second share.
                    PdfUtils.createNewDocxBySelectedPdfPages(currentEditDoc.getDocFile().getAbsolutePath(), savePathTemp, list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            MyDocManager.getInstance().shareFile(DocPageDetailActivity.this, new File(savePathTemp));
                        }
                    });

                }
            }).start();
            mSharedTimes++;
        }

    }
}
