/*
 * Shows a two-column grid of page thumbnails for the PDF currently being edited, and turns a
 * tapped page into a new Excel document. Thumbnails are rendered on a worker thread into a fresh
 * list, which replaces bitmapList on the UI thread and then refreshes the adapter. Tapping a page
 * renders, scales and saves that page, then sends it base64-encoded to a table-recognition
 * request. A successful reply becomes an xlsx file, which is registered as a new document, made
 * the current edit document and opened in ExcelEditActivity. initView must run before
 * loadOfficeFile, because the loader uses loadingView, tvFileName and adapter.
 */
package com.melmeno.scannerpro.conversion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.scanlibrary.office.OfficeUtils;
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
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DocPageSelectPdfToExcelActivity extends Activity {

    /**
     * The activity itself, kept so the worker-thread runnables and the adapter can build toasts,
     * intents and drawables.
     */
    private Activity context;

    private RecyclerView recyclerView;
    private NormalAdapter adapter;
    private ScannerLoadingView loadingView;
    private TextView tvFileName;
    private MyDocData docData;
    /**
     * Sent unchanged with every recognition request; no code here changes it, so each request
     * sends false.
     */
    private boolean mIsLineLess = false;
    /**
     * Starts empty, so the grid shows no items until the loader swaps in the rendered thumbnails.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Each ImageView the adapter has bound, recorded once so onDestroy can release its image along
     * with the bitmaps.
     */
    private ArrayList<ImageView> imageViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_to_excel_select_pdf_page);
        context = this;
        docData = MyDocManager.getInstance().getCurrentEditDoc();
        // Without a PDF to read, the loader and the page renderer would have no file, so the
        // screen closes with a toast instead.
        if (docData != null && docData.isPdfFile()) {
            initView();
            initListener();
            loadOfficeFile();
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_string_please_select_right_pdf),
                    Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the thumbnails and then every bound ImageView, since the views still reference
        // those bitmaps through their drawables.
        for (Bitmap bitmap : bitmapList) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        for (ImageView imageView : imageViewList) {
            BitmapUtils.recycleBitmap(imageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadOfficeFile(){
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Renders every page off the UI thread; this can take long for big PDFs, which is
                // why the loading view is shown first.
                final ArrayList<Bitmap> pageList = OfficeUtils.pdfToBitmapThumbnailList(context, docData.getDocFile());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity died while rendering, onDestroy has already run over the
                        // old empty list, so these bitmaps would never be freed unless recycled
                        // here.
                        if (isDestroyed()) {
                            BitmapUtils.recycleBitmap(pageList);
                            return;
                        }
                        bitmapList = pageList;
                        // fileName has its extension stripped, so ".pdf" is added back for
                        // display.
                        tvFileName.setText(docData.getFileName() + ".pdf");
                        adapter.notifyDataSetChanged();
                        loadingView.hide();
                    }
                });
            }
        }).start();
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        tvFileName = findViewById(R.id.file_name);
        loadingView = findViewById(R.id.loading_view);
        recyclerView = findViewById(R.id.pdf_list_view);
        adapter = new NormalAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Converts the page at the zero-based position into an Excel document; all bitmap and file
     * work runs on a new thread and the HTTP reply arrives on a callback thread.
     */
    private void startPdfToExcel(final int position,final MyDocData docData){
        loadingView.show(getResources().getString(R.string.scanning_ocr));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap originalCropBitmap = OfficeUtils.pdfToBitmapByIndex(position, docData.getDocFile());
                // cropBitmap is the image that gets recognized and saved as the original;
                // jpgBitmap is a 0.35 preview, so a 1000x1400 page gives 350x490.
                Bitmap cropBitmap = BitmapUtils.scaleByExcelSize(originalCropBitmap);
                Bitmap jpgBitmap = BitmapUtils.scaleBitmap(cropBitmap, 0.35f);
                // scaleByExcelSize may hand back the same object; recycling it then would destroy
                // cropBitmap before it is saved and encoded.
                if(cropBitmap != originalCropBitmap){
                    BitmapUtils.recycleBitmap(originalCropBitmap);
                }
                // One timestamp name ties the preview JPG, the original image and the later xlsx
                // together.
                final String docName = FileUtils.createDocFileNameByTimestamp();
                final File excelJpgFile = JPGUtil.imgTransformJpg(jpgBitmap, docName);
                final File excelJpgOriginalFile = OCRUtils.saveOcrOriginalImageToLocal(cropBitmap, docName);
                // Encoding happens before cropBitmap is recycled on the next line, since a
                // recycled bitmap can no longer be read.
                final String image = ExcelHttpUtil.getBase64(cropBitmap);
                BitmapUtils.recycleBitmap(cropBitmap);
                BitmapUtils.recycleBitmap(jpgBitmap);

                // If either image failed to save, the request is never sent and the screen closes.
                if (excelJpgFile == null || excelJpgOriginalFile == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, getResources().getString(R.string.toast_string_ocr_recognize_failed), Toast.LENGTH_SHORT).show();
                            loadingView.hide();
                            finish();
                        }
                    });
                    return;
                }
                ExcelHttpUtil.requestExcelOcr(image, mIsLineLess, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("Excel", "getOrderInfo() onFailure = " + e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                Toast.makeText(context, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // Any exception here (empty body, bad JSON, null tables) falls to the
                            // catch below, which reports failure and closes.
                            String resultString = response.body().string();
                            AliExcelResult aliExcelResult = new Gson().fromJson(resultString, AliExcelResult.class);
                            if (aliExcelResult.isSuccess()) {
                                // Removes literal backslash-n pairs (two characters) from the
                                // table text, not real line breaks, before it is written as xlsx.
                                final File excelFile = PdfUtils.excelTransformXlsxFile(aliExcelResult.getTables().replace("\\n", ""), docName);
                                // The files travel to the UI thread through OCRUtils' static
                                // slots, which are read back just below and cleared once used.
                                OCRUtils.setCurrentOCRExcelFiles(excelFile, excelJpgFile);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.hide();
                                        // A null xlsx means the table text could not be written,
                                        // so no document is created.
                                        if (OCRUtils.getExcelFile() == null) {
                                            Toast.makeText(context, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Toast.makeText(context, "表格识别成功!", Toast.LENGTH_SHORT).show();
                                        MyDocData excelData = new MyDocData(OCRUtils.getExcelFile(), OCRUtils.getJpgFile());
                                        // The new document goes to the head of the list and
                                        // becomes the current edit document before the editor
                                        // opens, so the editor picks it up.
                                        MyDocManager.getInstance().insertDocDataToHead(excelData);
                                        MyDocManager.getInstance().setCurrentEditDoc(excelData);
                                        OCRUtils.setCurrentOCRExcelFiles(null,null);
                                        OCRUtils.isNeedRecropJpg = true;
                                        startActivity(new Intent(context, ExcelEditActivity.class));
                                        finish();
                                    }
                                });
                            } else {
                                Log.d("Excel", "startScanAsExcelThread() failed ");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                        loadingView.hide();
                                        finish();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.d("Excel", "startScanAsExcelThread() Exception = " + e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.toast_string_ocr_recognize_failed, Toast.LENGTH_SHORT).show();
                                    loadingView.hide();
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }).start();

    }

    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page_select_pdf_to_excel, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            Bitmap bitmap = bitmapList.get(position);
            // Shows a one-based counter, so position 2 of 10 pages reads "3/10".
            holder.fileName.setText(((position + 1) + "/" + bitmapList.size()));
            holder.pdfView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time, which matches the page index
                    // because the list never changes after loading.
                    startPdfToExcel(position,docData);
                }
            });

            // Holders are reused, so without this check the same view would be added again on
            // every bind.
            if(!imageViewList.contains(holder.pdfView)){
                imageViewList.add(holder.pdfView);
            }

        }

        @Override
        public int getItemCount() {
            return bitmapList.size();
        }

        class VH extends RecyclerView.ViewHolder {
            public View shadowLayout;
            public TextView fileName;
            public ImageView pdfView;
            public View itemSelect;
            public ImageView imageUnSelected;
            public ImageView imageSelected;

            public VH(View view) {
                super(view);
                shadowLayout = view.findViewById(R.id.shadowLayout);
                fileName = view.findViewById(R.id.file_name);
                pdfView = view.findViewById(R.id.pdf_preview);
                itemSelect = view.findViewById(R.id.itemSelect);
                imageUnSelected = view.findViewById(R.id.imageUnSelected);
                imageSelected = view.findViewById(R.id.imageSelected);
            }
        }
    }
}
