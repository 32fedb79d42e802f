/*
 * Lets the user pick one of two payment methods and forwards the choice through the listener.
 * Touching outside does not close the dialog and no cancel button is wired, so a choice is
 * expected from the two buttons.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melmeno.scannerpro.R;

public class PayDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public PayDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_choose_pay_dialog);
        setCanceledOnTouchOutside(false);// 点外部不消失
        initListener();
    }

    private void initListener() {
        findViewById(R.id.btn_alipay).setOnClickListener(this);
        findViewById(R.id.btn_wxpay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each branch dismisses before calling back, so the listener can start the payment
            // flow with this dialog already closing; with no listener set, the choice is dropped.
            case R.id.btn_alipay:
                dismiss();
                if (null != listener) {
                    listener.onSelectAlipay();
                }
                break;
            case R.id.btn_wxpay:
                dismiss();
                if (null != listener) {
                    listener.onSelectWxpay();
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
        void onSelectAlipay();

        void onSelectWxpay();
    }
}
