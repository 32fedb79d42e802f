/*
 * Shows an update prompt built from an AppVersion supplied at construction: the version is
 * appended to the layout's title and the update log fills the body. initListener, run from
 * onCreate, does this binding and hides cancel for forced updates; onClick then dismisses and
 * reports confirm or cancel.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.bmob.AppVersion;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    private TextView dialog_title;
    private TextView tv_update_log;
    /**
     * Must be non-null: initListener reads it without a check when the dialog is created.
     */
    private AppVersion appVersion;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public UpdateDialog(Context context, AppVersion appVersion) {
        super(context, R.style.MyDialog);
        this.appVersion = appVersion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_update);
        setCanceledOnTouchOutside(false);// 点外部不消失
        initListener();
    }

    private void initListener() {
        dialog_title = (TextView) findViewById(R.id.dialog_title);
        tv_update_log = (TextView) findViewById(R.id.tv_update_log);

        // Appends with no separator after trimming the layout text, e.g. title "Update v " with
        // version "3" becomes "Update v3".
        dialog_title.setText(dialog_title.getText().toString().trim() + appVersion.getVersion());
        tv_update_log.setText(appVersion.getUpdate_log());

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        // A forced update leaves only the confirm button, so onCancel cannot be reached through
        // the buttons.
        if(appVersion.isIsforce()){
            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.btn_confirm:
                dismiss();
                if (null != listener) {
                    listener.onConfirm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 暴露给外部回调方法
     */
    public interface OnClickListener {
        void onConfirm();
        void onCancel();
    }
}
