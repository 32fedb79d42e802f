/*
 * Shows the text of the document that MyDocManager holds as its current edit document, and lets
 * the user edit, rename, copy, share or delete it. onCreate reads that document once, and if there
 * is none the screen closes before any view is bound. The text read from the file is kept in
 * mLoadedText. Every exit path (back button, finish button, system back) and sharing go through
 * saveTxt, which writes only when the editor differs from that text. Deleting clears the manager's
 * current document, removes it and sets the reload flag before the screen closes.
 */
package com.melmeno.scannerpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.ui.view.MtgUIDialog;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.util.MyDocManager;

/**
 * TXT 文档（文字识别的结果）：编辑文字并保存、复制、重命名、分享、删除
 */
public class DocEditActivity extends Activity {

    /**
     * Taken from MyDocManager in onCreate; every listener below dereferences it, which the early
     * finish in onCreate makes possible.
     */
    private MyDocData currentEditDoc;
    private TextView tvFileName;
    private EditText etDocText;
    /**
     * Text as last read or last saved successfully; saveTxt compares against it to skip needless
     * writes, and only a successful save updates it.
     */
    private String mLoadedText;
    /**
     * Created on the first rename request and reused afterwards, so its button listener is
     * registered only once.
     */
    private FileNameEditDialog mFileNameEditDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_edit);
        currentEditDoc = MyDocManager.getInstance().getCurrentEditDoc();
        // Without a current document there is nothing to show; the return keeps initView and
        // initListener from running against null.
        if(currentEditDoc == null){
            Toast.makeText(this, getResources().getString(R.string.toast_string_doc_edit_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
        initListener();
    }

    private void initView() {
        tvFileName = (TextView) findViewById(R.id.tv_file_name);
        tvFileName.setText(currentEditDoc.getFileName());
        etDocText = (EditText) findViewById(R.id.et_doc_text);
        // The same string fills the editor and becomes the baseline, so an untouched editor
        // compares equal and no save or toast happens on exit.
        mLoadedText = currentEditDoc.readTxt();
        etDocText.setText(mLoadedText);
    }

    private void initListener() {
        findViewById(R.id.ll_edit_file_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileNameEditDialog();
            }
        });
        //返回和完成：有修改就先保存
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTxt();
                finish();
            }
        });

        findViewById(R.id.tv_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTxt();
                finish();
            }
        });

        findViewById(R.id.buttonCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies what is on screen, including edits not yet saved, rather than the file
                // content.
                currentEditDoc.setClipboard(DocEditActivity.this, etDocText.getText().toString());
                Toast.makeText(DocEditActivity.this, getResources().getString(R.string.toast_string_copy_success), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first so the shared file matches what the editor shows.
                saveTxt();
                MyDocManager.getInstance().shareDocFile(DocEditActivity.this, currentEditDoc);
            }
        });

        findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTxtFile();
            }
        });
    }

    @Override
    public void onBackPressed() {
        saveTxt();
        finish();
    }

    /**
     * Returns without touching the file or showing a toast when the editor still equals
     * mLoadedText, as when the user opens and leaves without typing; otherwise the boolean from
     * save2txt picks the success or failure toast.
     */
    private void saveTxt() {
        String text = etDocText.getText().toString();
        if(text.equals(mLoadedText)){
            return;
        }
        if(currentEditDoc.save2txt(text)){
            mLoadedText = text;
            Toast.makeText(this, getResources().getString(R.string.toast_string_save_success), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, getResources().getString(R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void showFileNameEditDialog() {
        if(mFileNameEditDialog == null){
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String text) {
                    // A false result from reName is reported as a duplicate name; on success the
                    // header is refreshed from the document, not from the typed text.
                    if(!currentEditDoc.reName(text)){
                        Toast.makeText(DocEditActivity.this, getResources().getString(R.string.dialog_string_rename_duplicate_tips), Toast.LENGTH_SHORT).show();
                    }else{
                        tvFileName.setText(currentEditDoc.getFileName());
                        Toast.makeText(DocEditActivity.this, getResources().getString(R.string.dialog_string_rename_success), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mFileNameEditDialog.show();
        // The keyboard is requested after show so the dialog's input field is already on screen.
        mFileNameEditDialog.showSoftKeyboard();
    }

    private void deleteTxtFile() {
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
                // The manager's current document is cleared before removal so it no longer points
                // at the deleted one, and the flag asking for the full SD card document list to be
                // reloaded is set.
                MyDocManager.getInstance().setCurrentEditDoc(null);
                MyDocManager.getInstance().removeDocData(currentEditDoc);
                MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
                deleteDialog.dismiss();
                finish();
            }
        });
        deleteDialog.setThridBtnText(null, null);
        // Together with setCanceledOnTouchOutside(false), this leaves the two buttons as the only
        // way to close the dialog.
        deleteDialog.setCancelable(false);
        deleteDialog.show();
    }
}
