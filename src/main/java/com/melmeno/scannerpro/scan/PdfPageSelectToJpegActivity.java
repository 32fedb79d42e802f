/*
 * Lets the user pick one page of the current PDF document from MyDocManager and save it as an
 * image in the gallery. onCreate checks the document in intData and stops early if it is missing
 * or not a PDF. Otherwise it builds the grid and loads page thumbnails on a worker thread,
 * swapping them in on the main thread. Tapping a thumbnail renders that page at full size on
 * another thread, saves it, and shows a dialog with the saved path and an export button that
 * shares the file through Share2. onDestroy recycles the thumbnails and the bound image views.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.ShareUtil;

import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.ArrayList;

public class PdfPageSelectToJpegActivity extends Activity {

    /**
     * Thumbnails for the grid; empty until the worker posts the loaded list.
     */
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private TextView tvFileName;
    private ScannerLoadingView loadingView;
    private RecyclerView recyclerView;

    private NormalAdapter adapter;
    private Activity context;
    /**
     * Image views bound so far, kept so onDestroy can recycle their bitmaps.
     */
    private ArrayList<ImageView> imageViewList = new ArrayList<>();
    /**
     * The document being converted, read once from MyDocManager in intData.
     */
    private MyDocData docData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_to_jpeg_select_pdf_page);
        // finish() inside intData does not stop onCreate, hence the isFinishing check before any
        // view setup.
        intData();
        // 没有选中有效的PDF：页面已在关闭
        if (isFinishing()) {
            return;
        }
        initView();
        initListener();
        loadOfficeFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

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

    private void intData() {
        context = this;

        docData = MyDocManager.getInstance().getCurrentEditDoc();
        // A null document and a non-PDF document both get the same toast and close the screen.
        if (docData == null || !docData.isPdfFile()) {
            Toast.makeText(this, getResources().getString(R.string.toast_string_please_select_right_pdf), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void loadOfficeFile() {
        loadingView.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Thumbnails only; the full-size page is rendered later on tap. docData is
                // non-null here because onCreate returns before this call when intData rejected
                // it.
                final ArrayList<Bitmap> thumbnails = OfficeUtils.pdfToBitmapThumbnailList(PdfPageSelectToJpegActivity.this, docData.getDocFile());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bitmapList = thumbnails; // 列表只在主线程更换，随即通知

                        // The display name gets ".pdf" appended, e.g. "notes" shows as
                        // "notes.pdf".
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
                PdfPageSelectToJpegActivity.this.finish();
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


    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public void onBindViewHolder(VH vh, final int position) {

            Bitmap bitmap = bitmapList.get(position);
            vh.fileName.setText((position + 1) + "/" + bitmapList.size());
            vh.pdfView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            // The listener is set again on every bind, so a recycled holder always uses its
            // current position.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading view shows a message while the page is rendered and saved.
                    loadingView.show(getResources().getString(R.string.loading_handle_width));

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The page at the tapped index is rendered again from the PDF file
                            // instead of reusing the small thumbnail.
                            Bitmap bitmap = OfficeUtils.pdfToBitmapByIndex(position, docData.getDocFile());
                            // An empty path from this call leads to the failure text in the dialog
                            // below.
                            final String newJpgPath = OfficeUtils.saveBitmapToGallery(PdfPageSelectToJpegActivity.this, bitmap);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();
                                    showPDFToJPGSuccessDialog(newJpgPath);
                                }
                            });

                        }
                    }).start();

                }
            });

            // Prevents a rebinding holder from adding the same view twice.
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
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page_select_to_jpeg, parent, false);
            return new VH(inflate);
        }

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


    private void showPDFToJPGSuccessDialog(final String newFilePath) {

        String msg;
        boolean isShowExportBtn;
        // TextUtils.isEmpty treats null and "" alike, so either one shows the failure text and no
        // export button.
        if (!TextUtils.isEmpty(newFilePath)) {
            isShowExportBtn = true;
            msg = getResources().getString(R.string.string_pdf_to_img_success_path) + "\n" + newFilePath;
        } else {
            isShowExportBtn = false;
            msg = getResources().getString(R.string.string_pdf_to_img_failed_tips);
        }

        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(msg);

        // The first button only dismisses the dialog.
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dialog) dialog.dismiss();
            }
        });

        if (isShowExportBtn) {
            // Export closes the dialog first, then shares the saved file.
            dialog.setSecBtnText(getResources().getString(R.string.string_export), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) dialog.dismiss();
                    shareJpg(PdfPageSelectToJpegActivity.this, new File(newFilePath));
                }
            });
        }

        // Null text and a null listener for the third button.
        dialog.setThridBtnText(null, null);

        // With both cancel settings off, only the dialog's buttons can close it.
        dialog.setCancelable(false);
        dialog.show();
    }


    private void shareJpg(Activity activity, File docFile) {
        // Sharing happens only if the file still exists; otherwise the tap does nothing.
        if (null != docFile && docFile.exists()) {
            new Share2.Builder(activity)
                    .setContentType("*/*")
                    .setShareFileUri(ShareUtil.getFileUri(activity, "*/*", docFile))
                    .setTitle("Share File")
                    .build()
                    .shareBySystem();
        }
    }
}
