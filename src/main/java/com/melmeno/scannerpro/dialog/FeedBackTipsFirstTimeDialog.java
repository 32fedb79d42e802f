/*
 * Shows a one-button tips dialog that touching outside does not close. Its button dismisses the
 * dialog and then reports confirmation to the listener given to setBtnClickLstener, which should
 * be set before the user can press the button.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melmeno.scannerpro.R;

public class FeedBackTipsFirstTimeDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public FeedBackTipsFirstTimeDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_first_show_feedback_tips);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        setCanceledOnTouchOutside(false);// 点外部不消失
        initListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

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

    private void initListener() {

    }

    /**
     * 暴露给外部回调方法
     */
    public interface OnClickListener {
        void onConfirm();

        void onCancel();
    }
}
