/*
 * Lists the stored PDF documents, lets the user import another PDF, and turns one chosen PDF page
 * into an Excel document through a remote table OCR request. Each time the screen resumes, the
 * list is rebuilt from MyDocManager, keeping only PDFs that are not encrypted, and the adapter
 * reads that same list. Picking or importing a one-page PDF goes straight to conversion of page 0.
 * A PDF with more pages is stored as the current edit doc and handed to the page selection screen.
 * Conversion renders and scales the page on a worker thread, sends it as Base64, writes the
 * returned tables to an xlsx file, registers the new doc and opens the Excel editor.
 */
package com.melmeno.scannerpro.conversion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.OCRUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.ExcelEditActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.AliExcelResult;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.ExcelHttpUtil;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DocListPdfToExcelActivity extends Activity {

    /**
     * Sent with every OCR request as the line-less table flag; nothing in this class assigns it
     * after this initial false.
     */
    private boolean mIsLineLess = false;

    private ScannerLoadingView loadingView;
    private RecyclerView recyclerView;
    private View DocEmptyView;
    /**
     * The activity itself, kept so the adapter can pass it to Glide when loading thumbnails and
     * icons.
     */
    private Activity context;

    private NormalAdapter adapter;
    /**
     * Shared by refreshAllData, which refills it, and NormalAdapter, which reads it by position;
     * it is updated in place, so the adapter keeps the same list.
     */
    private List<MyDocData> allDocLists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list_pdf_to_excel);

        context = this;
        initView();
        initListener();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here, not only in onCreate, makes the list pick up docs added or changed on
        // other screens when the user comes back.
        refreshAllData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 109 is the request code passed to openDirChooseSinglePDF below, so only the PDF picker's
        // result is handled; a cancelled pick with no data is ignored.
        if(requestCode == 109 && data != null){
            Uri uri = data.getData();
            File file = OfficeUtils.getChooseFileFromUriPath(this, uri);
            if(PdfUtils.isPdfFile(file)){
                importDocFile(file);
            } else{
                Toast.makeText(this, getResources().getString(R.string.toast_string_please_select_pdf_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encrypted PDFs are rejected before anything is copied, so no protected file enters the doc
     * folder; otherwise the picked file is copied under a timestamp name and that copy, not the
     * picked original, is what gets converted and registered.
     */
    private void importDocFile(File file){
        String newFileName = FileUtils.createDocFileNameByTimestamp();
        if (PdfUtils.isPdfEncrypted(file)) {
            showPDFHasEncryptedDialog();
        } else {
            File docFile = new File(ScanConstants.ALL_DOC_FILE_PATH +"/"+newFileName+".pdf");
            FileUtils.copyFile(file, docFile);
            // 读取pdf，获取JPG
            MyDocData myDocData = new MyDocData(docFile, null);
            myDocData.getJpgFile();
            // 新建的doc 插入到HEADER
            openSelectedPDF(myDocData);
            // The new doc is put at the head of the manager's list, and the reload flag is raised
            // so other screens re-read the doc folder.
            MyDocManager.getInstance().insertDocDataToHead(myDocData);
            MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        }
    }

    private void initView(){
        loadingView = findViewById(R.id.loading_layout);
        DocEmptyView = findViewById(R.id.viewEmptyAllDoc);
        adapter = new NormalAdapter();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // At this point allDocLists is still empty, so the empty view shows until onResume calls
        // refreshAllData and corrects both views.
        DocEmptyView.setVisibility( allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility( allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
    }
    private void initListener(){
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_import_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker result comes back through onActivityResult with the same request code
                // 109.
                OfficeUtils.openDirChooseSinglePDF(DocListPdfToExcelActivity.this, 109);
            }
        });
    }

    private void refreshAllData(){
        loadingView.show();
        // Clearing first means a doc removed from the manager also disappears here instead of
        // being kept from an earlier pass.
        allDocLists.clear();
        List<MyDocData> myDocDataList;
        myDocDataList = MyDocManager.getInstance().getDocDataList();
        for(int i=0; i<myDocDataList.size(); i++){
            // Only unencrypted PDFs are listed, because conversion must render a page from the
            // file.
            if(myDocDataList.get(i).isPdfFile() && !myDocDataList.get(i).isEncrypted()){
                allDocLists.add(myDocDataList.get(i));
            }
        }

        // The adapter is notified before the visibility switch so the list already holds the new
        // rows when it becomes visible.
        adapter.notifyDataSetChanged();
        DocEmptyView.setVisibility(  allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility( allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
        loadingView.hide();
    }


    private void openSelectedPDF(MyDocData selectedDoc){
        // 判断pdf总页数，只有1页，则跳过
        if(selectedDoc.getPageCount() == 1){
            startPdfToExcel(0, selectedDoc);
        } else{
            // The doc is stored in the manager before the next activity starts, because that
            // screen gets the doc from the manager rather than from the Intent; this screen then
            // finishes.
            MyDocManager.getInstance().setCurrentEditDoc(selectedDoc);
            // pdf有多页，则跳转到页面选择
            Intent intent = new Intent(this, DocPageSelectPdfToExcelActivity.class);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Bitmap rendering, file writes and encoding run on a new thread to keep the UI thread free,
     * and every UI change is posted back with runOnUiThread. The OkHttp callback also runs off the
     * UI thread, so it posts its results the same way.
     */
    private void startPdfToExcel(int index, MyDocData myDocData){
        loadingView.show(getResources().getString(R.string.scanning_ocr));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap originalBitmap = OfficeUtils.pdfToBitmapByIndex(index, myDocData.getDocFile());
                Bitmap tableOriginalBitmap = BitmapUtils.scaleByExcelSize(originalBitmap);
                // The 0.35 scale copy only feeds the preview JPG; the full table-sized bitmap is
                // the one saved for OCR and sent to the server.
                Bitmap resizedBitmap = BitmapUtils.scaleBitmap(tableOriginalBitmap, 0.35f);
                // scaleByExcelSize may return the same bitmap it was given; recycling the original
                // only when they differ keeps the table bitmap usable for the saves and encoding
                // below.
                if (tableOriginalBitmap != originalBitmap) {
                    BitmapUtils.recycleBitmap(originalBitmap);
                }

                String fileName = FileUtils.createDocFileNameByTimestamp();
                final File jpgFile = JPGUtil.imgTransformJpg(resizedBitmap, fileName);
                final File ocrImageFile = OCRUtils.saveOcrOriginalImageToLocal(tableOriginalBitmap, fileName);

                // The Base64 string is built before the table bitmap is recycled, because after
                // recycling its pixels can no longer be read.
                String imageBase64 =  ExcelHttpUtil.getBase64(tableOriginalBitmap);
                BitmapUtils.recycleBitmap(tableOriginalBitmap);
                BitmapUtils.recycleBitmap(resizedBitmap);

                // The request is sent only when both files were written; a failed save ends the
                // screen with the recognition-failed toast without calling the server.
                if(jpgFile != null && ocrImageFile != null){
                    ExcelHttpUtil.requestExcelOcr(imageBase64,  mIsLineLess , new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Excel", "getOrderInfo() onFailure = "+e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    Toast.makeText(DocListPdfToExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // Reading the body, parsing it, or a null result all throw into
                                // the catch below, which shows the same failure toast and closes
                                // the screen.
                                String responseBody = response.body().string();
                                AliExcelResult result = new Gson().fromJson(responseBody,AliExcelResult.class);
                                if(result.isSuccess()){
                                    //将表格结果保存为本地文档。
                                    final String tables = (result.getTables()).replace("\\n", "");
                                    File excelFile = PdfUtils.excelTransformXlsxFile(tables, fileName);
                                    // The excel and jpg files are handed over through OCRUtils,
                                    // and the UI-thread block below reads them back from there.
                                    OCRUtils.setCurrentOCRExcelFiles(excelFile, jpgFile);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingView.hide();
                                            // excelTransformXlsxFile may give no file; in that
                                            // case the stored excel file is null and the failure
                                            // toast is shown instead of opening the editor.
                                            if(OCRUtils.getExcelFile() == null){
                                                Toast.makeText(DocListPdfToExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            Toast.makeText(DocListPdfToExcelActivity.this,"表格识别成功!", Toast.LENGTH_SHORT).show();

                                            // The new doc pairs the xlsx with the preview JPG,
                                            // goes to the head of the manager list and becomes the
                                            // current edit doc that ExcelEditActivity opens.
                                            final MyDocData myDocData = new MyDocData(OCRUtils.getExcelFile(), OCRUtils.getJpgFile());
                                            MyDocManager.getInstance().insertDocDataToHead(myDocData);
                                            MyDocManager.getInstance().setCurrentEditDoc(myDocData);
                                            // The shared OCR file slots are cleared once the doc
                                            // has taken them, so a later conversion does not start
                                            // from these files.
                                            OCRUtils.setCurrentOCRExcelFiles(null, null);
                                            OCRUtils.isNeedRecropJpg = true;
                                            startActivity(new Intent(DocListPdfToExcelActivity.this, ExcelEditActivity.class));
                                            finish();
                                        }
                                    });
                                } else{
                                    Log.d("Excel", "startScanAsExcelThread() failed ");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(DocListPdfToExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                            loadingView.hide();
                                            // An unsuccessful result and any exception both close
                                            // the screen after the toast, while a network failure
                                            // leaves the user here to try again.
                                            finish();
                                        }
                                    });
                                }
                            } catch (Exception e){
                                Log.d("Excel", "startScanAsExcelThread() Exception = "+e.toString());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DocListPdfToExcelActivity.this, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                        loadingView.hide();
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DocListPdfToExcelActivity.this, getResources().getString(R.string.toast_string_ocr_recognize_failed), Toast.LENGTH_SHORT).show();
                            loadingView.hide();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }


    private void showPDFHasEncryptedDialog() {
        final MtgUIDialog dialog = new MtgUIDialog(DocListPdfToExcelActivity.this,
                R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        // With outside touches and back presses both disabled, the confirm button is the only way
        // the shown code dismisses this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_file_protected));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Passing null text and a null listener leaves the third button with no label and no
        // action.
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_pdf_to_excel_item, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder( VH holder, final int position) {
            MyDocData myDocData = allDocLists.get(position);
            // The thumbnail comes from the doc's JPG file, loaded through GlideUtils into the
            // preview image.
            GlideUtils.loadFromFile(context, myDocData.getJpgFile(), holder.pdfView, 8);
            Glide.with(context).load(myDocData.isPdfFile()?R.mipmap.ic_file_pdf:R.mipmap.ic_file_txt).into(holder.logoView);
            holder.fileName.setText(myDocData.getDocName());
            // The count is turned into a String because setText(int) would treat a bare number as
            // a string resource id.
            holder.filePageCount.setText(myDocData.getPageCount()+"");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The doc is looked up again from allDocLists at the time of the click, and
                    // encrypted docs get the protected-file dialog instead of being opened.
                    if(allDocLists.get(position).isEncrypted()){
                        showPDFHasEncryptedDialog();
                    } else{
                        openSelectedPDF(allDocLists.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return allDocLists.size();
        }

        /**
         * Looks up the four row views once when the row is created, so onBindViewHolder only fills
         * them and does no view searches.
         */
        class VH extends RecyclerView.ViewHolder {
            public ImageView pdfView;
            public ImageView logoView;
            public TextView fileName;
            public TextView filePageCount;

            public VH(View itemView) {
                super(itemView);
                logoView = (ImageView) itemView.findViewById(R.id.ic_logo);
                fileName = (TextView) itemView.findViewById(R.id.file_name);
                filePageCount = (TextView) itemView.findViewById(R.id.file_page_count);
                pdfView = (ImageView) itemView.findViewById(R.id.pdf_preview);
            }
        }
    }
}
