/*
 * Collects a feedback type and text, adds a device identifier and a device description, and saves
 * the result as a UserFeedback record through the Bmob SDK. On create, the customer-service QQ
 * number from APIUtils is formatted into a label. Submitting checks the text first and then shows
 * a loading view while the asynchronous save runs. The save callback hides that view and then
 * either closes the screen on success or keeps it open with a failure toast.
 */
package com.melmeno.scannerpro.setting;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.ui.view.ScannerLoadingView;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.bmob.UserFeedback;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.DeviceIDUtil;
import com.melmeno.scannerpro.util.RomUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

/**
 * 意见反馈：反馈类型和内容连同设备信息保存到 Bmob（UserFeedback），并显示客服QQ
 */
public class FeedBackActivity extends Activity {

    private EditText etFeedback;
    private RadioGroup rgFeedbackType;
    private ScannerLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        etFeedback = (EditText) findViewById(R.id.et_feedback);
        rgFeedbackType = (RadioGroup) findViewById(R.id.rg_feedback_type);
        loadingView = (ScannerLoadingView) findViewById(R.id.loadingView);
        ((TextView) findViewById(R.id.tv_qq_number)).setText(getResources().getString(R.string.label_feedback_qq, APIUtils.QQNumber));

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // The text is trimmed, so whitespace-only input such as "   " counts as empty and is
        // rejected before any network call.
        String text = etFeedback.getText().toString().trim();
        if(TextUtils.isEmpty(text)){
            Toast.makeText(this, getResources().getString(R.string.toast_string_feedback_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        UserFeedback feedback = new UserFeedback();
        // The type stored is the visible label text of the checked radio button, not its view id.
        feedback.setFeedbackType(((RadioButton) findViewById(rgFeedbackType.getCheckedRadioButtonId())).getText().toString());
        feedback.setFeedback(text);
        feedback.setDeviceID(DeviceIDUtil.getUniqueDeviceID(this));
        // This builds one string of brand, API level and model, e.g. with API 28 it becomes brand
        // + "_API=28_型号=" + model.
        feedback.setDeviceInfo(RomUtils.getDeviceBrandName() + "_API=" + Build.VERSION.SDK_INT + "_" + "型号=" + RomUtils.getSystemModel());
        feedback.setCountry("China");
        loadingView.show(getResources().getString(R.string.loading_string_submitting));
        feedback.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                // The loading view is hidden on both outcomes, but only success finishes the
                // activity, so after a failure the typed text is still there for another attempt.
                loadingView.hide();
                if(e == null){
                    Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.toast_string_feedback_success), Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.toast_string_feedback_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
