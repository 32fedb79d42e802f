/*
 * Lists the stored PDFs that are not encrypted so the user can pick one to sign, or import a new
 * PDF through a file chooser. On every onResume the list is rebuilt from the document list that
 * MyDocManager shares, filtered into allDocLists, which NormalAdapter reads directly. Picking a
 * row and importing a file both end in openSelectedPDF. A one-page document is rendered to a
 * bitmap on a background thread, handed over through CropCacheUtil and opened in
 * DocSignatureActivity. Any other page count makes the document the manager's current edit doc and
 * opens DocPageSelectSignatureActivity, and in both cases this screen then finishes.
 */
package com.melmeno.scannerpro.signature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocListSignatureActivity extends Activity {

    /**
     * Filtered copy of the manager's list that the adapter indexes into. It is only changed on the
     * UI thread, and each change is followed by notifyDataSetChanged.
     */
    private List<MyDocData> allDocLists = new ArrayList<>();
    private RecyclerView recyclerView;
    private View DocEmptyView;
    private NormalAdapter adapter;
    private ScannerLoadingView loadingView;
    private Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list_signature);
        this.context = this;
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
        // Rebuilding here rather than in onCreate picks up documents that were added or changed
        // while another screen was in front.
        refreshAllData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 109 is the request code that initListener passes to openDirChooseSinglePDF. A result
        // without an intent is ignored.
        if (requestCode == 109 && data != null) {
            Uri uri = data.getData();
            File singlePdfFile = OfficeUtils.getChooseFileFromUriPath(this, uri);
            // A file that is not a PDF only shows a toast and leaves the list as it was.
            if (!PdfUtils.isPdfFile(singlePdfFile)) {
                Toast.makeText(this, getResources().getString(R.string.toast_string_please_select_pdf_file), Toast.LENGTH_SHORT).show();
                return;
            }
            importDocFile(singlePdfFile);
        }
    }

    /**
     * An encrypted PDF is refused with a dialog and never copied. Otherwise the file is copied
     * into the document folder under a timestamp name, so the chosen original is left untouched,
     * and the copy is then opened and added to the head of the manager's list.
     */
    private void importDocFile(File pdfFile) {
        String fileName = FileUtils.createDocFileNameByTimestamp();
        if (PdfUtils.isPdfEncrypted(pdfFile)) {
            showPDFHasEncryptedDialog();
        } else {
            File dstFile = new File(ScanConstants.ALL_DOC_FILE_PATH + "/" + fileName + ".pdf");
            FileUtils.copyFile(pdfFile, dstFile);
            MyDocData docData = new MyDocData(dstFile, null);
            docData.getJpgFile();
            openSelectedPDF(docData);
            // For a one-page file openSelectedPDF has only started its render thread at this
            // point, so these two calls still run before this screen finishes.
            MyDocManager.getInstance().insertDocDataToHead(docData);
            MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        }
    }

    private void initView() {
        loadingView = findViewById(R.id.loading_layout);
        DocEmptyView = findViewById(R.id.viewEmptyAllDoc);
        adapter = new NormalAdapter();
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Before the first refresh the list is still empty, so the empty view shows until onResume
        // fills the list.
        DocEmptyView.setVisibility(allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_import_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficeUtils.openDirChooseSinglePDF(DocListSignatureActivity.this, 109);
            }
        });
    }

    /**
     * Runs entirely on the UI thread, so the loading view is shown and hidden within this one
     * call.
     */
    private void refreshAllData() {
        loadingView.show();
        allDocLists.clear();
        List<MyDocData> docDataList = MyDocManager.getInstance().getDocDataList();
        for (int i = 0; i < docDataList.size(); i++) {
            // Keeps only entries that are PDFs and not encrypted. For example, a manager list of
            // [plain PDF, encrypted PDF, text file] leaves just the first entry.
            if (docDataList.get(i).isPdfFile() && !docDataList.get(i).isEncrypted()) {
                allDocLists.add(docDataList.get(i));
            }
        }
        adapter.notifyDataSetChanged();
        DocEmptyView.setVisibility(allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
        loadingView.hide();
    }

    /**
     * Binds each filtered document to a row showing a thumbnail, a type icon, the name and the
     * page count.
     */
    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            final MyDocData docData = allDocLists.get(position);
            GlideUtils.loadFromFile(context, docData.getJpgFile(), holder.pdfView, 8);
            Glide.with(context).load(docData.isPdfFile() ? R.mipmap.ic_file_pdf : R.mipmap.ic_file_txt).into(holder.logoView);
            holder.fileName.setText(docData.getDocName());
            // Appending "" turns the int into a String. Passed as a bare int, setText would treat
            // it as a string resource id.
            holder.filePageCount.setText(docData.getPageCount() + "");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the entry again at click time, using the position captured when the
                    // row was bound.
                    if (allDocLists.get(position).isEncrypted()) {
                        showPDFHasEncryptedDialog();
                    } else {
                        openSelectedPDF(allDocLists.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return allDocLists.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_pdf_signature_item, parent, false);
            return new VH(inflate);
        }

        class VH extends RecyclerView.ViewHolder {

            public ImageView logoView;
            public TextView fileName;
            public TextView filePageCount;
            public ImageView pdfView;

            public VH(View itemView) {
                super(itemView);
                logoView = itemView.findViewById(R.id.ic_logo);
                fileName = itemView.findViewById(R.id.file_name);
                filePageCount = itemView.findViewById(R.id.file_page_count);
                pdfView = itemView.findViewById(R.id.pdf_preview);
            }
        }
    }

    /**
     * The page count alone picks the path. Exactly 1 renders page index 0. Any other count, for
     * example 3, sets docData as the current edit doc, which DocPageSelectSignatureActivity reads
     * in its onCreate.
     */
    private void openSelectedPDF(final MyDocData docData) {
        if (docData.getPageCount() == 1) {
            loadingView.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Rendering runs on a plain thread so the UI thread is not blocked. The bitmap
                    // is stored before runOnUiThread queues the start of DocSignatureActivity, so
                    // that screen finds it already set.
                    CropCacheUtil.setBitmapSignature(OfficeUtils.pdfToBitmapByIndex(0, docData.getDocFile()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            Intent intent = new Intent(DocListSignatureActivity.this, DocSignatureActivity.class);
                            startActivity(intent);
                            // Finishing after starting the next screen removes this list from the
                            // back stack, so pressing back from signing does not return here.
                            finish();
                        }
                    });
                }
            }).start();
        } else {
            MyDocManager.getInstance().setCurrentEditDoc(docData);
            Intent intent = new Intent(DocListSignatureActivity.this, DocPageSelectSignatureActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Modal notice with a single OK button. Touching outside the dialog and pressing back are both
     * disabled, so OK is the only way to close it.
     */
    private void showPDFHasEncryptedDialog() {
        final MtgUIDialog dialog = new MtgUIDialog(DocListSignatureActivity.this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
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
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

}
