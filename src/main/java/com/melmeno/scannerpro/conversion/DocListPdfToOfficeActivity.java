/*
 * Shows the unencrypted PDF documents held by MyDocManager as a list and hands the one the user
 * picks, or a newly imported PDF, to PDFToOfficeActivity. Each onResume rebuilds allDocLists from
 * MyDocManager, and NormalAdapter reads that same list to draw and handle its rows. The import
 * button opens a single-PDF chooser with request code 109, and onActivityResult passes the chosen
 * file through importDocFile. Both paths end in openSelectedPDF, which stores the document as
 * MyDocManager's current edit doc before starting the next screen and finishing this one.
 */
package com.melmeno.scannerpro.conversion;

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
import com.melmeno.scannerpro.PDFToOfficeActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.FileSizeUtil;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocListPdfToOfficeActivity extends Activity {

    private ScannerLoadingView loadingView;
    private RecyclerView recyclerView;
    /**
     * Placeholder shown instead of the list whenever allDocLists is empty.
     */
    private View DocEmptyView;
    /**
     * Held so the inner adapter can pass an Activity to Glide.
     */
    private Activity context;

    private NormalAdapter adapter;
    /**
     * Only the PDF, non-encrypted subset of MyDocManager's list; the adapter indexes into it
     * directly, so it must change only together with notifyDataSetChanged.
     */
    private List<MyDocData> allDocLists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list_pdf_to_word);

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
        // Reloading on every resume picks up documents added or removed while other screens were
        // in front.
        refreshAllData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 109 is the same request code that initListener passes to openDirChooseSinglePDF, so
        // results from other requests are ignored.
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

    private void importDocFile(File file){
        // 防止文件名重复
        String newFileName = FileUtils.generateFileName(file.getName(), new File(ScanConstants.ALL_DOC_FILE_PATH));
        // Drops the extension so .pdf can be appended below, e.g. a generated name scan.pdf
        // becomes scan.
        String finalFileName = newFileName.substring(0, newFileName.lastIndexOf("."));
        // Rejected files show a dialog and are never copied, so nothing lands in the document
        // folder.
        if (PdfUtils.isPdfEncrypted(file)) {
            showPDFHasEncryptedDialog();
        } else if(FileSizeUtil.isFileOverSizeM(file, 8)){
            showFileOverSizeDialog();
        } else {
            File docFile = new File(ScanConstants.ALL_DOC_FILE_PATH +"/"+finalFileName+".pdf");
            FileUtils.copyFile(file, docFile);
            // 读取pdf，获取JPG
            MyDocData myDocData = new MyDocData(docFile, null);
            // Called for its side effect of producing the preview JPG from the copied PDF; the
            // return value is not used.
            myDocData.getJpgFile();
            // 新建的doc 插入到HEADER
            openSelectedPDF(myDocData);
            MyDocManager.getInstance().insertDocDataToHead(myDocData);
            // Flags that the full document list must be rebuilt from storage, because a file was
            // added outside the manager's normal load.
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

        // allDocLists is still empty here, since onResume has not yet run, so the empty view shows
        // until refreshAllData fills the list.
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
                OfficeUtils.openDirChooseSinglePDF(DocListPdfToOfficeActivity.this, 109);
            }
        });
    }


    /**
     * Runs synchronously on the calling thread, so the loading view is shown and hidden within one
     * call.
     */
    private void refreshAllData(){
        loadingView.show();
        allDocLists.clear();
        List<MyDocData> myDocDataList;
        myDocDataList = MyDocManager.getInstance().getDocDataList();
        for(int i=0; i<myDocDataList.size(); i++){
            // Encrypted PDFs are left out of the list entirely, not just blocked when tapped.
            if(myDocDataList.get(i).isPdfFile() && !myDocDataList.get(i).isEncrypted()){
                allDocLists.add(myDocDataList.get(i));
            }
        }

        adapter.notifyDataSetChanged();
        DocEmptyView.setVisibility(  allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility( allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
        loadingView.hide();
    }

    private void openSelectedPDF(MyDocData selectedDoc){
        // PDFToOfficeActivity gets the document through this shared manager rather than through
        // Intent extras, so this call must precede startActivity.
        MyDocManager.getInstance().setCurrentEditDoc(selectedDoc);
        Intent intent = new Intent(this, PDFToOfficeActivity.class);
        startActivity(intent);
        // Closing this screen means going back from the converter skips this list.
        finish();
    }


    private void showPDFHasEncryptedDialog() {
        // The dialog cannot be dismissed by touching outside or by the back key; only the OK
        // button closes it.
        final MtgUIDialog dialog = new MtgUIDialog(DocListPdfToOfficeActivity.this,
                R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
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

    /**
     * Same layout and behaviour as the encrypted-file dialog, differing only in its message.
     */
    private void showFileOverSizeDialog() {
        final MtgUIDialog dialog = new MtgUIDialog(DocListPdfToOfficeActivity.this,
                R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_oversize));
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

    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.all_pdf_to_word_item, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder( VH holder, final int position) {
            // Position maps straight into allDocLists, which getItemCount also reports, so the two
            // stay consistent after each notifyDataSetChanged.
            MyDocData myDocData = allDocLists.get(position);
            GlideUtils.loadFromFile(context, myDocData.getJpgFile(), holder.pdfView, 8);
            // The icon is picked per row from the file type, even though refreshAllData only
            // admits PDFs.
            Glide.with(context).load(myDocData.isPdfFile()?R.mipmap.ic_file_pdf:R.mipmap.ic_file_txt).into(holder.logoView);
            holder.fileName.setText(myDocData.getDocName());
            // String concatenation turns the int page count into text; passing the int directly
            // would be read as a resource id.
            holder.filePageCount.setText(myDocData.getPageCount()+"");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the document up again when tapped, using the position captured at bind
                    // time.
                    MyDocData docData = allDocLists.get(position);
                    if(docData.isEncrypted()){
                        showPDFHasEncryptedDialog();
                    } else if(FileSizeUtil.isFileOverSizeM(docData.getDocFile(), 8)){
                        showFileOverSizeDialog();
                    } else{
                        openSelectedPDF(docData);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return allDocLists.size();
        }

        /**
         * Holds the row's views, looked up once at creation so each bind only sets their contents.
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
