/*
 * Offers a choice between two OCR sources, the media picker or the camera, plus a cancel button.
 * Each button first dismisses the dialog; the two source buttons then call the matching listener
 * method, while cancel notifies no one.
 */
package com.melmeno.scannerpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melmeno.scannerpro.R;

public class OCRSelectDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;

    public void setBtnClickLstener(OnClickListener l) {
        listener = l;
    }

    public OCRSelectDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_select_ocr_type);
        setCanceledOnTouchOutside(false);// 点外部不消失
        initListener();
    }

    /**
     * Only these three buttons are wired to onClick; any other view id falls to the default branch
     * and does nothing.
     */
    private void initListener() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_media).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel closes without a callback, so the listener alone cannot tell it apart from
            // other dismissals.
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_media:
                dismiss();
                if (null != listener) {
                    listener.onSelectMediaOcr();
                }
                break;
            case R.id.btn_camera:
                dismiss();
                if (null != listener) {
                    listener.onSelectCameraOcr();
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
        void onSelectMediaOcr();

        void onSelectCameraOcr();
    }
}
