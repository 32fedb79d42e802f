/*
 * Collects a new password twice in a modal dialog and hands the trimmed value to a caller-supplied
 * listener. onCreate inflates the layout, binds both input fields and routes the cancel and
 * confirm buttons to onClick, so showSoftKeyboard and onClick depend on onCreate having run first.
 * Confirm succeeds only when both trimmed fields are non-empty and equal; otherwise a toast
 * appears and the dialog stays open. Cancel and a successful confirm both clear the fields, so a
 * reused dialog opens blank.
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

public class ResetPasswordDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null; the buttons still clear and dismiss, just without notifying anyone.
     */
    private OnClickListener listener;

    private EditText editText;
    private EditText editTextConfirm;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public ResetPasswordDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public void showSoftKeyboard() {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Posting defers the keyboard toggle until the view's queued work runs, after the focus
        // request above has been handled.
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
        setContentView(R.layout.layout_dialog_reset_password);
        editText = (EditText) findViewById(R.id.et_text_password);
        editTextConfirm = (EditText) findViewById(R.id.et_text_password_confirm);
        setCanceledOnTouchOutside(false);// 点外部不消失
        initListener();
    }

    private void initListener() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Clearing both fields means a reused instance of this dialog opens empty the next
                // time it is shown.
                dismiss();
                editText.setText("");
                editTextConfirm.setText("");
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.btn_confirm:

                // Both sides are trimmed before comparing, so "abc " and " abc" pass, while an
                // empty or all-space field, or "abc" against "abd", fails.
                if (TextUtils.isEmpty(editText.getText().toString().trim()) ||
                        TextUtils.isEmpty(editTextConfirm.getText().toString().trim())
                        || !editText.getText().toString().trim().equals(editTextConfirm.getText().toString().trim())
                ) {
                    Toast.makeText(getContext(), "两次输入内容不一致请重新输入!", Toast.LENGTH_SHORT).show();
                    // Returning early keeps the dialog open with the typed text intact so the user
                    // can correct it.
                    return;
                }
                if (null != listener) {
                    // The listener gets the trimmed text, which at this point equals the confirm
                    // field's trimmed text.
                    listener.onConfirm(editText.getText().toString().trim());
                }
                editText.setText("");
                editTextConfirm.setText("");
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
        void onConfirm(String newPassword);
        void onCancel();
    }
}
