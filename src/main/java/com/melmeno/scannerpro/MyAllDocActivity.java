/*
 * Shows the stored documents that are PDFs in a two-column grid and lets the user open, share,
 * delete or merge them. refreshAllData rebuilds the displayed list from MyDocManager, and a select
 * mode, toggled by enableOrDisableSelectMode, shows check marks on each tile and slides in a
 * bottom bar whose buttons act on selectedDocLists. Merging runs on a worker thread and inserts
 * the result at the head of the manager's list. It then returns to the UI thread to leave select
 * mode, refresh and open the merged file's preview. Launching with the isMergePDF extra starts
 * directly in select mode.
 */
package com.melmeno.scannerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.AnimationUtil;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyAllDocActivity extends Activity {
    private RecyclerView recyclerView;

    /**
     * The grid's data: the PDF entries of MyDocManager's list, in that list's order;
     * refreshAllData rebuilds it and the adapter reads it by position.
     */
    private List<MyDocData> allDocLists = new ArrayList<>();
    /**
     * Documents picked in select mode; it is emptied whenever select mode is toggled, so it can
     * only be non-empty while that mode is on.
     */
    private List<MyDocData> selectedDocLists = new ArrayList<>();

    private ScannerLoadingView loadingView;
    /**
     * Lets onResume skip its first call, because onCreate has just loaded the list.
     */
    private boolean isFirstOpenAllDocs = true;
    private boolean isSelectMode = false;
    private NormalAdapter adapter;
    private View buttomBar;
    private View llBottomBar;
    private View DocEmptyView;
    private TextView selectButton;
    private Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypdf);
        context = this;
        initView();
        initListener();
        // Needs initView to have created the adapter and found the empty view first, since
        // refreshAllData uses both.
        refreshAllData();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from preview, edit or merge may have changed the manager's documents, so every
        // later resume reloads the list.
        if (!isFirstOpenAllDocs) {
            refreshAllData();
        } else {
            isFirstOpenAllDocs = false;
        }
    }

    private void refreshAllData() {
        // Cleared and refilled in place rather than replaced, because the adapter reads this same
        // list object.
        allDocLists.clear();
        List<MyDocData> docList = MyDocManager.getInstance().getDocDataList();
        for (int i=0; i<docList.size(); i++) {
            MyDocData docData = docList.get(i);
            // Only PDF entries are kept; e.g. a manager list of pdf, txt, pdf yields two tiles.
            if (docData.isPdfFile()) {
                allDocLists.add(docList.get(i));
            }
        }
        adapter.notifyDataSetChanged();

        // Exactly one of the empty placeholder and the grid is visible at a time.
        DocEmptyView.setVisibility(allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(allDocLists.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void initListener() {
        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This local view shadows the selectButton field, which initView has already bound to the
        // same ID so its text can change with the mode.
        View selectButton = findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableOrDisableSelectMode();
            }
        });

        View bottomBarShare = findViewById(R.id.bottomBarShare);
        bottomBarShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelectedDoc();
            }
        });

        View bottomBarDelete = findViewById(R.id.bottomBarDelete);
        bottomBarDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedDoc();
            }
        });

        View bottomBarMerge = findViewById(R.id.bottomBarMerge);
        bottomBarMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeSelectedDocToPDF();
            }
        });
    }

    /**
     * Counts the selected PDFs and stops with a toast unless there are at least two; with one or
     * none nothing is merged. The merge itself waits for the yes button in the dialog.
     */
    private void mergeSelectedDocToPDF() {
        List<File> lists = new ArrayList<>();
        for (MyDocData docData : selectedDocLists) {
            if (docData.isPdfFile()) {
                lists.add(docData.getDocFile());
            }
        }

        if (lists.size() <= 1) {
            Toast.makeText(MyAllDocActivity.this, getResources().getString(R.string.toast_string_please_select_2_files), Toast.LENGTH_SHORT).show();
            return;
        }

        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        // Outside taps are ignored here and back presses later, so only the dialog's own buttons
        // end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_merge_file));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_merge_file));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergePdfFiles();
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void mergePdfFiles() {
        // The loading view stays up until the UI-thread part of the worker calls hide.
        loadingView.show(getResources().getString(R.string.loading_handle_width));
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> pdfList = new ArrayList<>();
                File firstJpgFile = null;
                // Collects the selected PDFs in selection order and keeps the JPEG of the first
                // one as the thumbnail; e.g. picking B then A passes B first and reuses B's image.
                for (MyDocData docData : selectedDocLists) {
                    if (docData.isPdfFile()) {
                        pdfList.add(docData.getDocFile());
                        if (firstJpgFile == null) {
                            firstJpgFile = docData.getJpgFile();
                        }
                    }
                }
                // One new timestamp-based name is used for both the merged PDF and the copied
                // JPEG, so the two files share that name.
                String targetName = FileUtils.createDocFileNameByTimestamp();
                File merged = PdfUtils.mergePdfByPdfFiles(pdfList, targetName);
                JPGUtil.copyJpgFile(firstJpgFile, targetName);

                final MyDocData targetPdfDoc = new MyDocData(merged, null);
                // Inserted at the head so the merged file becomes position 0 once refreshAllData
                // runs, which is why the grid is then scrolled to position 0.
                MyDocManager.getInstance().insertDocDataToHead(targetPdfDoc); // not refresh UI, refresh in runOnUiThread
                // View and adapter updates have to happen on the main thread, so the rest is
                // posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Select mode is still on at this point, so this toggle turns it off,
                        // clears the selection and hides the bottom bar.
                        enableOrDisableSelectMode();
                        refreshAllData();
                        if (!allDocLists.isEmpty()) {
                            recyclerView.scrollToPosition(0);
                        }

                        selectedDocLists.clear();
                        loadingView.hide();
                        Toast.makeText(MyAllDocActivity.this, getResources().getString(R.string.toast_string_merge_finished), Toast.LENGTH_SHORT).show();
                        // 自动跳转到合并后的文件的预览界面
                        MyDocManager.getInstance().setCurrentEditDoc(targetPdfDoc);
                        startActivity(new Intent(MyAllDocActivity.this, DocPreviewActivity.class));
                    }
                });
            }
        }).start();
    }

    private void deleteSelectedDoc() {
        // With nothing selected the delete button does nothing.
        if (selectedDocLists.isEmpty()) {
            return;
        }

        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_delete_file));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_delete_file_permanently));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each picked document, removes its page JPEGs found by name and page count,
                // then drops it from the manager.
                for (MyDocData docData : selectedDocLists) {
                    PdfUtils.deleteAllDocOriginalJpegLocalFile(docData.getDocName(), docData.getPageCount());
                    MyDocManager.getInstance().removeDocData(docData);
                }

                // Reloads after all removals, then toggles select mode off, which also empties the
                // selection.
                refreshAllData();
                enableOrDisableSelectMode();
                Toast.makeText(MyAllDocActivity.this, getResources().getString(R.string.toast_string_delete_success), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setThridBtnText(null, null);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void shareSelectedDoc() {
        if (selectedDocLists.isEmpty()) {
            return;
        }
        // A single file goes through shareDocFile with the MyDocData itself; several are shared as
        // a list of their document files.
        if (selectedDocLists.size() == 1) {
            MyDocManager.getInstance().shareDocFile(this, selectedDocLists.get(0));
        } else {
            List<File> list = new ArrayList<>();
            for (MyDocData docData : selectedDocLists) {
                list.add(docData.getDocFile());
            }
            MyDocManager.getInstance().shareMultiFiles(this, list);
        }
    }

    private void enableOrDisableSelectMode() {
        // Flips the mode and discards the current selection in both directions;
        // notifyDataSetChanged then rebinds every tile so the check boxes appear or vanish.
        isSelectMode = !isSelectMode;
        selectButton.setText(getResources().getString(isSelectMode ? R.string.dialog_string_cancel : R.string.dialog_string_select));
        selectedDocLists.clear();
        adapter.notifyDataSetChanged();

        if (isSelectMode) {
            // The bar is made visible before the slide-in so the animation can be seen.
            buttomBar.setVisibility(View.VISIBLE);
            AnimationUtil.animationShowPopBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {

                }
            });
        } else {
            // The bar is hidden only in the end callback, so it stays on screen while sliding out.
            AnimationUtil.animationHideBottom(llBottomBar, new AnimationUtil.onAnimationEndListener() {
                @Override
                public void onFinish() {
                    buttomBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void initView() {
        loadingView = (ScannerLoadingView) findViewById(R.id.loading_layout);
        llBottomBar = findViewById(R.id.llBottomBar);
        selectButton = (TextView) findViewById(R.id.selectButton);
        buttomBar = findViewById(R.id.layoutBottomBar);
        DocEmptyView = findViewById(R.id.viewEmptyAllDoc);
        // The bottom bar starts hidden because select mode starts off.
        buttomBar.setVisibility(View.GONE);

        adapter = new NormalAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        // The list is still empty at this point, so the empty view shows until refreshAllData
        // fills the grid.
        DocEmptyView.setVisibility(allDocLists.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(allDocLists.isEmpty() ? View.GONE : View.VISIBLE);

        // With isMergePDF set, the list is loaded and select mode entered at once; onCreate then
        // reloads the list once more after initListener.
        if (getIntent().getBooleanExtra("isMergePDF", false)) {
            refreshAllData();
            enableOrDisableSelectMode();
        }
    }


    /**
     * Shown instead of opening a document whose isEncrypted is true; its single confirm button
     * dismisses it.
     */
    private void showPDFHasEncryptedDialog() {
        final MtgUIDialog dialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.dialog_string_tips));
        dialog.setShowMsg(getResources().getString(R.string.dialog_string_tips_file_protected));
        dialog.setFirstBtnText(getResources().getString(R.string.dialog_string_confirm_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null) {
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_doc_item, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(final VH holder, int position) {
            // Positions index allDocLists, matching the count returned by getItemCount.
            final MyDocData docData = allDocLists.get(position);

            // The tile thumbnail comes from the document's JPEG file, while the small icon is
            // chosen by file type.
            GlideUtils.loadFromFile(context, docData.getJpgFile(),holder.pdfView, 8);

            Glide.with(context).load(docData.isPdfFile() ? R.mipmap.ic_file_pdf : R.mipmap.ic_file_txt).into(holder.logoView);
            holder.lockedFileView.setVisibility(docData.isEncrypted() ? View.VISIBLE : View.GONE);
            holder.fileName.setText(docData.getDocName());
            // The check box and shadow overlay follow the select-mode flag, which is why toggling
            // the mode rebinds all tiles.
            holder.itemSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
            holder.shadowLayout.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);

            // Check state is set only in select mode; outside it the check box is hidden anyway.
            if (holder.itemSelect.getVisibility() == View.VISIBLE) {
                boolean isSelected = selectedDocLists.contains(docData);
                holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            // Listeners are set on every bind so they capture the docData now shown by this
            // recycled holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode tile taps are ignored; selection goes through the check box
                    // only.
                    if (isSelectMode) {
                        return;
                    }

                    if (docData.isEncrypted()) {
                        showPDFHasEncryptedDialog();
                    } else {
                        // The next screen reads the document from MyDocManager's current edit doc,
                        // so it is set before starting; text documents open the editor, all others
                        // the preview.
                        MyDocManager.getInstance().setCurrentEditDoc(docData);
                        if (docData.isTxtFile()) {
                            startActivity(new Intent(MyAllDocActivity.this, DocEditActivity.class));
                        } else {
                            startActivity(new Intent(MyAllDocActivity.this, DocPreviewActivity.class));
                        }
                    }
                }
            });

            holder.itemSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isSelectMode) {
                        return;
                    }
                    // Toggles membership, so a second tap removes the document again and none is
                    // listed twice.
                    if (selectedDocLists.contains(docData)) {
                        selectedDocLists.remove(docData);
                    } else {
                        selectedDocLists.add(docData);
                    }

                    // Updates only this holder's check images instead of notifying the whole
                    // adapter.
                    boolean isSelected = selectedDocLists.contains(docData);
                    holder.imageUnSelected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                    holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return allDocLists.size();
        }

        /**
         * Looks up the tile's subviews once per inflated view so each bind can reuse them.
         */
        class VH extends RecyclerView.ViewHolder {
            public ImageView pdfView;
            public ImageView logoView;
            public TextView fileName;
            public View shadowLayout;
            public View itemSelect;
            private View lockedFileView;
            public ImageView imageUnSelected;
            public ImageView imageSelected;

            public VH(View itemView) {
                super(itemView);
                shadowLayout = itemView.findViewById(R.id.shadowLayout);
                logoView = (ImageView) itemView.findViewById(R.id.ic_logo);
                fileName = (TextView) itemView.findViewById(R.id.file_name);
                pdfView = (ImageView) itemView.findViewById(R.id.pdf_preview);
                lockedFileView = itemView.findViewById(R.id.iv_locked_file);
                itemSelect = itemView.findViewById(R.id.itemSelect);
                imageUnSelected = (ImageView) itemView.findViewById(R.id.imageUnSelected);
                imageSelected = (ImageView) itemView.findViewById(R.id.imageSelected);
            }
        }
    }
}
