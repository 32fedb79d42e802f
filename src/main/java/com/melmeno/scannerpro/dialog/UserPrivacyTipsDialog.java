/*
 * Presents the privacy notice with agree and decline buttons and two links that open the user
 * agreement and privacy policy screens. The links start activities from the dialog's context and
 * leave the dialog open, so the user returns to it; agree dismisses and confirms, while decline
 * only notifies the listener.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.user.PrivacyPolicyActivity;
import com.melmeno.scannerpro.user.UserPrivacyActivity;

public class UserPrivacyTipsDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public UserPrivacyTipsDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_show_user_privacy_tips);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.tv_user_privacy).setOnClickListener(this);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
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
            // Decline does not dismiss, so closing the dialog or leaving the app is left to the
            // listener; with no listener set, the button does nothing.
            case R.id.btn_cancel:
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.tv_user_privacy:
            {
                // Each link opens its screen on top while the dialog stays showing, so the user
                // can read the text and then still agree or decline.
                Intent intent = new Intent(getContext(), UserPrivacyActivity.class);
                getContext().startActivity(intent);
                break;
            }

            case R.id.tv_privacy_policy:
            {
                Intent intent = new Intent(getContext(), PrivacyPolicyActivity.class);
                getContext().startActivity(intent);
                break;
            }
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
