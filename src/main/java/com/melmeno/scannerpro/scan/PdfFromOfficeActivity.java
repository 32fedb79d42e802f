/*
 * Converts an Office document named in the launching intent to PDF on a worker thread, adds the
 * result to the document list, renders its pages to bitmaps and shows them in a two-column grid.
 * onCreate builds the views, sets the button listeners and then starts the conversion. The worker
 * runs the converter chosen by the type extra, then loadPdfData, which builds the document entry
 * and page bitmaps and posts only the view updates back to the main thread. The edit button passes
 * the finished document to MyDocManager and opens DocPreviewActivity. onDestroy recycles the page
 * bitmaps and whatever the bound image views still show.
 */
package com.melmeno.scannerpro.scan;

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

import com.scanlibrary.office.ExcelToPdf;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.office.PptToPdf;
import com.scanlibrary.office.WordToPdf;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfFromOfficeActivity extends Activity {

    /**
     * Pages backing the grid; it starts empty, so the adapter reports zero items until conversion
     * finishes, and it is replaced as a whole rather than added to.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private TextView tvFileName;
    private ScannerLoadingView loadingView;
    private RecyclerView recyclerView;
    /**
     * Set on the worker thread by the converter just before loadPdfData reads it.
     */
    private String mPdfPath;

    private NormalAdapter adapter;
    private Activity context;
    /**
     * Each ImageView ever bound, kept so onDestroy can recycle what it displays.
     */
    private List<ImageView> imageViewList = new ArrayList<>();
    private String fileName = "";
    /**
     * Stays null until loadPdfData runs, which the edit button relies on.
     */
    private MyDocData docData;

    /**
     * Callers put the source type code and the source file path under these two keys.
     */
    public static final String INTENT_EXTRA_PDF_TYPE_FROM = "pdf_from_type";
    public static final String INTENT_EXTRA_OFFICE_PATH = "office_file_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_from_office);
        context = this;
        initView();
        initListener();
        // Must follow initView: it shows loadingView, and the worker later uses adapter and
        // tvFileName.
        loadOfficeFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The grid's image views are released as well, not just the list, since each one holds a
        // drawable wrapping one of these bitmaps.
        for (Bitmap bitmap : bitmapList) {
            BitmapUtils.recycleBitmap(bitmap);
        }

        for (ImageView imageView : imageViewList) {
            BitmapUtils.recycleBitmap(imageView);
        }
    }

    private void loadOfficeFile() {

        // A missing extra gives 0, which matches no branch, so the screen stays empty with no
        // loading indicator.
        int pdfType = getIntent().getIntExtra(INTENT_EXTRA_PDF_TYPE_FROM, 0);

        // 102: Word, 103: Excel, 104: PowerPoint
        if (pdfType == 102) {

            loadingView.show();
            final String docChoosePath = getIntent().getStringExtra(INTENT_EXTRA_OFFICE_PATH);

            // Conversion and page rendering stay off the main thread; the three branches differ
            // only in the converter class.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    fileName = OfficeUtils.getFileName(docChoosePath);
                    mPdfPath = WordToPdf.getPdf(PdfFromOfficeActivity.this, docChoosePath, fileName);
                    loadPdfData();
                }
            }).start();
        } else if (pdfType == 103) {

            loadingView.show();
            final String excelChoosePath = getIntent().getStringExtra(INTENT_EXTRA_OFFICE_PATH);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    fileName = OfficeUtils.getFileName(excelChoosePath);
                    mPdfPath = ExcelToPdf.getPdf(PdfFromOfficeActivity.this, excelChoosePath, fileName);
                    loadPdfData();
                }
            }).start();

        } else if (pdfType == 104) {

            loadingView.show();
            final String pptChoosePath = getIntent().getStringExtra(INTENT_EXTRA_OFFICE_PATH);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    fileName = OfficeUtils.getFileName(pptChoosePath);
                    mPdfPath = PptToPdf.getPdf(PdfFromOfficeActivity.this, pptChoosePath, fileName);
                    loadPdfData();
                }
            }).start();
        }

    }

    private void initListener() {

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfFromOfficeActivity.this.finish();
            }
        });

        findViewById(R.id.tv_edit_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before conversion finishes docData is null, so the button just closes the
                // screen; in both cases this screen finishes.
                if (docData != null) {
                    MyDocManager.getInstance().setCurrentEditDoc(docData);
                    startActivity(new Intent(PdfFromOfficeActivity.this, DocPreviewActivity.class));
                }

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

    private void loadPdfData() {
        Log.d("PdfFromOfficeActivity", "loadPdfData mPdfPath = " + mPdfPath);
        // Runs on the worker thread, so all file work happens here and only view updates are
        // posted below.
        File pdfFile = new File(mPdfPath);
        docData = new MyDocData(pdfFile, null);
        docData.getJpgFile();
        // The new PDF is inserted at the head of the shared document list, ahead of existing
        // entries.
        MyDocManager.getInstance().insertDocDataToHead(docData);
        final ArrayList<Bitmap> pdfBitmaps = OfficeUtils.pdfToBitmapList(pdfFile);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bitmapList = pdfBitmaps; // 列表只在主线程更换，随即通知

                // The stored name gets the extension appended, e.g. "report" is shown as
                // "report.pdf".
                tvFileName.setText(fileName + ".pdf");

                adapter.notifyDataSetChanged();
                loadingView.hide();

                MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
            }
        });
    }


    /**
     * Every call reads the bitmapList field afresh, so swapping the field and notifying is enough
     * to show new pages.
     */
    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public void onBindViewHolder(VH vh, int position) {

            Bitmap bitmap = bitmapList.get(position);
            // Page counter, e.g. position 0 of 5 pages reads "1/5".
            vh.fileName.setText((position + 1) + "/" + bitmapList.size());
            vh.pdfView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

            // A recycled holder rebinds the same view, so the check keeps each view in the list
            // once.
            if (!imageViewList.contains(vh.pdfView)) {
                imageViewList.add(vh.pdfView);
            }
        }

        @Override
        public int getItemCount() {
            return bitmapList.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_list_show, parent, false);
            return new VH(inflate);
        }

        /**
         * Of these views only fileName and pdfView are used by this adapter.
         */
        class VH extends RecyclerView.ViewHolder {
            public View shadowLayout;
            public TextView fileName;
            public ImageView pdfView;
            public View itemSelect;
            public ImageView imageUnSelected;
            public ImageView imageSelected;

            public VH(View itemView) {
                super(itemView);
                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                fileName = itemView.findViewById(R.id.file_name);
                pdfView = itemView.findViewById(R.id.pdf_preview);
                itemSelect = itemView.findViewById(R.id.itemSelect);
                imageUnSelected = (ImageView) itemView.findViewById(R.id.imageUnSelected);
                imageSelected = (ImageView) itemView.findViewById(R.id.imageSelected);
            }
        }

    }


}
