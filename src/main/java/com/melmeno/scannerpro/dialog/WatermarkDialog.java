/*
 * Modal dialog that asks for watermark text and passes the trimmed input to a listener on confirm.
 * Unlike the file name dialog it has no emptiness check. showSoftKeyboard uses the edit field
 * found in onCreate, so the dialog must be shown before it is called.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melmeno.scannerpro.R;

/**
 * 输入水印文字的弹框：确定时交回输入的文字（为空表示不加水印）
 */
public class WatermarkDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    private EditText editText;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public WatermarkDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public void showSoftKeyboard() {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Posted so the keyboard toggle runs after the focus request has been processed. Because
        // it is a toggle, a second call hides the keyboard again.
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
        setContentView(R.layout.layout_dialog_watermark);
        editText = (EditText) findViewById(R.id.et_text_input);
        setCanceledOnTouchOutside(false);// 点外部不消失
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel does not clear the text, so reopening this same dialog still shows what
                // was typed.
                dismiss();
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.btn_confirm:
                if (null != listener) {
                    // Whitespace-only input arrives as "", which the caller receives like any
                    // other value.
                    listener.onConfirm(editText.getText().toString().trim());
                }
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
        void onConfirm(String watermark);

        void onCancel();
    }
}
