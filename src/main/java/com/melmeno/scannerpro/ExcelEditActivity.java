/*
 * Shows a spreadsheet-type document, the MyDocManager's current doc, as a zoomable preview and
 * offers rename, print, share and delete. The preview is first the document's page-0 original
 * JPEG. When the static OCRUtils.isNeedRecropJpg flag is set, a worker converts the file to PDF
 * and renders page 0. On success that render is shown and stored as the new OCR original image; on
 * failure the JPEG is shown. The flag is cleared after each attempt, and the bitmaps are recycled
 * in onDestroy.
 */
package com.melmeno.scannerpro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.office.ExcelToPdf;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.OCRUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.View.ZoomImageView;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.util.ArrayList;

public class ExcelEditActivity extends Activity {

    private ScannerLoadingView loadingView;
    private ZoomImageView excel_view;
    private MyDocData currentEditDoc;
    private TextView tvFileName;
    private FileNameEditDialog mFileNameEditDialog;

    private Bitmap mBitmapOcr;
    private Bitmap mBitmapOcrByPdf;//根据pdf提取的图片，仅用于显示
    /**
     * Written on the worker thread and read in the runnable it posts to the UI thread.
     */
    boolean extractPdfImgSuccess = false;

    ArrayList<Bitmap> bitmapList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_edit);
        currentEditDoc = MyDocManager.getInstance().getCurrentEditDoc();
        if(currentEditDoc == null){
            Toast.makeText(this, getResources().getString(R.string.toast_string_doc_edit_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // initData and initView must come first, since initShowOcrImgView uses mBitmapOcr, the
        // loading view and the preview view.
        initData();
        initView();
        initListener();
        initShowOcrImgView();
    }

    private void initShowOcrImgView() {
        // The flag is static and shared with other screens, so its value when this screen opens
        // decides whether the PDF is rebuilt.
        if(OCRUtils.isNeedRecropJpg){
            loadingView.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String fileName = currentEditDoc.getDocName();
                        File excelFile = currentEditDoc.getDocFile();
                        // Any exception here, including from conversion or rendering, falls
                        // through to the JPEG preview.
                        String pdfPath = ExcelToPdf.getPdf(ExcelEditActivity.this, excelFile, fileName);
                        mBitmapOcrByPdf = OfficeUtils.pdfToBitmapByIndex(0, new File(pdfPath));
                        if(mBitmapOcrByPdf != null){
                            extractPdfImgSuccess = true;
                            // The old stored image is deleted before the new render is saved under
                            // the same document name.
                            OCRUtils.deleteOcrOriginalImageToLocal(fileName);
                            OCRUtils.saveOcrOriginalImageToLocal(mBitmapOcrByPdf, fileName);
                        }else{
                            extractPdfImgSuccess = false;
                        }
                    }catch (Exception e){
                        extractPdfImgSuccess = false;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the UI thread whether or not extraction worked, so later
                            // openings show the JPEG straight away.
                            OCRUtils.isNeedRecropJpg = false;
                            if(isDestroyed()){ //页面已关闭，图片不再显示
                                // The loading view and preview are not touched once the screen is
                                // gone.
                                BitmapUtils.recycleBitmap(mBitmapOcrByPdf);
                                return;
                            }
                            loadingView.hide();
                            if(extractPdfImgSuccess){
                                excel_view.setImageBitmap(mBitmapOcrByPdf);
                            }else {
                                excel_view.setImageBitmap(mBitmapOcr);
                            }

                        }
                    });
                }
            }).start();

        }else{
            excel_view.setImageBitmap(mBitmapOcr);
        }
    }

    private void initData() {
        // Page 0 of the document's original JPEGs; on failure the preview may be a null bitmap.
        mBitmapOcr = BitmapUtils.getBitmapFromFile(PdfUtils.getPageOriginalJpegFile(currentEditDoc.getFileName(), 0), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for(Bitmap bitmap : bitmapList){
            BitmapUtils.recycleBitmap(bitmap);
        }

        BitmapUtils.recycleBitmap(excel_view);
        BitmapUtils.recycleBitmap(mBitmapOcr);
        BitmapUtils.recycleBitmap(mBitmapOcrByPdf);
    }

    private void initView() {
        excel_view = (ZoomImageView) findViewById(R.id.excel_view);
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_view);

        tvFileName = (TextView) findViewById(R.id.tv_file_name);
        // Shows the file name, while a successful rename later shows the text the user typed.
        tvFileName.setText(currentEditDoc.getFileName());
    }

    private void initListener() {
        findViewById(R.id.ll_edit_file_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileNameEditDialog();
            }
        });
        //返回按钮
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //完成按钮
        findViewById(R.id.tv_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //打印按钮
        findViewById(R.id.buttonPrint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printPdfFile();
            }
        });

        //删除按钮
        findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteExcelFile();
            }
        });

        findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDocManager.getInstance().sharePdfDoc(ExcelEditActivity.this, currentEditDoc);
            }
        });
    }

    private void showFileNameEditDialog() {
        // Built once and reused, so its listener keeps using this activity's current document.
        if(mFileNameEditDialog == null){
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String text) {
                    if(currentEditDoc != null){
                        // A false result is reported as a duplicate name, and the label keeps the
                        // old name.
                        if(!currentEditDoc.reName(text)){
                            Toast.makeText(ExcelEditActivity.this, getResources().getString(R.string.dialog_string_rename_duplicate_tips), Toast.LENGTH_SHORT).show();
                        }else{
                            tvFileName.setText(text);
                            Toast.makeText(ExcelEditActivity.this, getResources().getString(R.string.dialog_string_rename_success), Toast.LENGTH_SHORT).show();
                        }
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

    private void deleteExcelFile() {
        final MtgUIDialog deleteDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setTitle(getResources().getString(R.string.dialog_string_delete_file));
        deleteDialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_delete_file_permanently));
        deleteDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared current document first; the removal still uses this screen's
                // own reference. The reload flag is then set for the document list.
                MyDocManager.getInstance().setCurrentEditDoc(null);
                MyDocManager.getInstance().removeDocData(currentEditDoc);
                MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
                deleteDialog.dismiss();
                finish();
            }
        });
        deleteDialog.setThridBtnText(null, null);
        deleteDialog.setCancelable(false);
        deleteDialog.show();
    }


    private void printPdfFile() {
        // Prints the document file as is; the rendered preview is not used.
        MyDocManager.getInstance().printPdf(this, currentEditDoc.getDocFile());
    }

}
