/*
 * Modal dialog that asks for a file name and hands the trimmed, non-empty text to a listener.
 * showSoftKeyboard needs the edit field found in onCreate, so the dialog must be shown first. A
 * blank confirm keeps the dialog open with a toast. Both a successful confirm and a cancel clear
 * the field, so the next showing starts empty.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melmeno.scannerpro.R;

/**
 * 输入文件名的弹框：空名字不接受
 */
public class FileNameEditDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    private EditText editText;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public FileNameEditDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    /**
     * Focus is requested at once, but the keyboard call is posted to the field's queue so it runs
     * after the focus change. toggleSoftInput flips the keyboard state, so calling this while the
     * keyboard is up hides it.
     */
    public void showSoftKeyboard() {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_edit_file_name);
        editText = (EditText) findViewById(R.id.et_text_input);
        setCanceledOnTouchOutside(false);// 点外部不消失
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The dialog closes and the text is cleared before onCancel runs, so the listener
                // sees an already-dismissed dialog.
                dismiss();
                editText.setText("");
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.btn_confirm:
                // Trimming makes whitespace-only input count as empty: "  " becomes "" and is
                // refused with a toast, leaving the dialog open.
                String name = editText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getContext(), R.string.dialog_string_file_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener gets the name before the field is cleared and the dialog dismissed.
                if (null != listener) {
                    listener.onConfirm(name);
                }
                editText.setText("");
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 暴露给外部回调方法
     */
    public interface OnClickListener {
        void onConfirm(String newName);

        void onCancel();
    }
}
