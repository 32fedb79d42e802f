/*
 * Shows a thumbnail of every page of the manager's current edit doc in a two-column grid, so the
 * user can choose which page to sign. The thumbnails are rendered on a background thread and
 * swapped into bitmapList on the UI thread. Tapping a page renders that page again with
 * pdfToBitmapByIndex, stores it through CropCacheUtil and opens DocSignatureActivity. In onDestroy
 * the bitmaps in bitmapList and those shown by the tracked ImageViews are recycled.
 */
package com.melmeno.scannerpro.signature;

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

import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;

import java.util.ArrayList;

public class DocPageSelectSignatureActivity extends Activity {

    /**
     * Read from MyDocManager in onCreate. DocListSignatureActivity sets it just before starting
     * this screen.
     */
    private MyDocData docData;
    private TextView tvFileName;
    private ScannerLoadingView loadingView;
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    private RecyclerView recyclerView;
    private NormalAdapter adapter;
    private Activity context;
    /**
     * Every distinct preview ImageView the adapter has bound, kept so that onDestroy can recycle
     * what each one displays.
     */
    private ArrayList<ImageView> imageViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_select_pdf_page);
        this.context = this;
        docData = MyDocManager.getInstance().getCurrentEditDoc();
        // For a missing or non-PDF document the screen shows a toast and finishes without building
        // its views, so no code that uses them runs.
        if (docData != null && docData.isPdfFile()) {
            initView();
            initListener();
            loadOfficeFile();
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.toast_string_please_select_right_pdf), Toast.LENGTH_SHORT).show();
            finish();
        }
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

    private void loadOfficeFile() {
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because rendering every page of a long PDF can take a
                // while.
                final ArrayList<Bitmap> pageList = OfficeUtils.pdfToBitmapThumbnailList(DocPageSelectSignatureActivity.this, docData.getDocFile());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity was destroyed during rendering, onDestroy has already
                        // walked the old list, so these new bitmaps would never be freed. They are
                        // recycled here instead, and no views are touched.
                        if (isDestroyed()) {
                            BitmapUtils.recycleBitmap(pageList);
                            return;
                        }
                        // Swapping the list reference on the UI thread, followed by
                        // notifyDataSetChanged, keeps the adapter's count and contents in step.
                        bitmapList = pageList;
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
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            final Bitmap bitmap = bitmapList.get(position);
            // Since + is evaluated left to right, position + 1 is added as numbers before the
            // string is joined. Position 0 of 5 pages gives "1/5".
            holder.fileName.setText(position + 1 + "/" + bitmapList.size());
            holder.pdfView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the zero-based page index, in the same order as the thumbnails.
                    // The page is rendered synchronously on the UI thread when the tap happens.
                    CropCacheUtil.setBitmapSignature(OfficeUtils.pdfToBitmapByIndex(position, docData.getDocFile()));
                    Intent intent = new Intent(DocPageSelectSignatureActivity.this, DocSignatureActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // Recycled holders are bound again for new positions, so the contains check keeps each
            // ImageView in the list only once.
            if (!imageViewList.contains(holder.pdfView)) {
                imageViewList.add(holder.pdfView);
            }
        }

        @Override
        public int getItemCount() {
            return bitmapList.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page_select_signature, parent, false);
            return new VH(inflate);
        }

        class VH extends RecyclerView.ViewHolder {

            public TextView fileName;
            public ImageView pdfView;
            public ImageView imageSelected;
            public ImageView imageUnSelected;
            public View itemSelect;
            public View shadowLayout;

            public VH(View itemView) {
                super(itemView);
                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                fileName = itemView.findViewById(R.id.file_name);
                pdfView = itemView.findViewById(R.id.pdf_preview);
                itemSelect = itemView.findViewById(R.id.itemSelect);
                imageUnSelected = itemView.findViewById(R.id.imageUnSelected);
                imageSelected = itemView.findViewById(R.id.imageSelected);
            }
        }
    }

}
