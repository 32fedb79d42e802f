/*
 * Settings screen that binds two stored preferences and links to other screens. The A4-default
 * checkbox writes the boolean IS_A4_SIZE_AS_DEFAULT on every change. The camera resolution is
 * loaded through Camera2ResolutionUtil before its label is filled. Choosing a size stores it both
 * in preferences and as that util's in-memory preview size, then redraws the label. The remaining
 * rows each only start another activity.
 */
package com.melmeno.scannerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.setting.FeedBackActivity;
import com.melmeno.scannerpro.signature.SignatureTemplateManageActivity;
import com.melmeno.scannerpro.user.MyProfileActivity;
import com.melmeno.scannerpro.user.PrivacyPolicyActivity;
import com.melmeno.scannerpro.user.UserPrivacyActivity;
import com.melmeno.scannerpro.util.Camera2ResolutionUtil;

import java.util.List;

/**
 * 设置：保存时默认A4尺寸、拍照分辨率，以及我的账号、签名管理、意见反馈、用户协议、隐私政策
 */
public class SettingActivity extends Activity {

    private TextView tvCameraResolution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must run before showCameraResolution and before the chooser, since both read sizes from
        // this util.
        Camera2ResolutionUtil.getInstance().initCameraResolution(this);
        tvCameraResolution = (TextView) findViewById(R.id.tv_camera_resolution);
        showCameraResolution();

        CheckBox cbA4Size = (CheckBox) findViewById(R.id.cb_a4_size_default);
        // Defaults to false when the key was never written.
        cbA4Size.setChecked(SharedPreferencesUtil.getBoolean(this, "IS_A4_SIZE_AS_DEFAULT", false));
        // The listener is attached after setChecked, so restoring the saved value does not write
        // it back.
        cbA4Size.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtil.putBoolean(SettingActivity.this, "IS_A4_SIZE_AS_DEFAULT", isChecked);
            }
        });

        findViewById(R.id.ll_camera_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResolutionChooser();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, MyProfileActivity.class));
            }
        });

        findViewById(R.id.tv_signature_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, SignatureTemplateManageActivity.class));
            }
        });

        findViewById(R.id.tv_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
            }
        });

        findViewById(R.id.tv_setting_user_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, UserPrivacyActivity.class));
            }
        });

        findViewById(R.id.tv_setting_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }

    private void showCameraResolution() {
        // A null size shows the auto label; otherwise the label reads, for example, 1920x1080.
        Size size = Camera2ResolutionUtil.getInstance().getPreviewSize();
        tvCameraResolution.setText(size == null ? getResources().getString(R.string.label_camera_resolution_auto)
                : size.getWidth() + "x" + size.getHeight());
    }

    /**
     * 在5K以内的拍照分辨率中选择, 保存为 "宽_高", 相机下次打开时使用
     */
    private void showResolutionChooser() {
        // Dialog item indexes map straight into this list, which is why the click listener
        // captures it as final.
        final List<Size> sizeList = Camera2ResolutionUtil.getInstance().getfilteredPreview5KSizeList();
        String[] items = new String[sizeList.size()];
        for (int i = 0; i < sizeList.size(); i++) {
            items[i] = sizeList.get(i).getWidth() + "x" + sizeList.get(i).getHeight();
        }
        // Picking an item closes the list dialog; backing out without picking keeps the previous
        // size.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_camera_resolution)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Size size = sizeList.get(which);
                        // Stored as width_height, for example 1920_1080, while the label uses
                        // 1920x1080.
                        SharedPreferencesUtil.putString(SettingActivity.this, "LOCAL_SP_DEFAULT_PREVIEW_SIZE_INFO", size.getWidth() + "_" + size.getHeight());
                        // Also set in memory so that showCameraResolution, which reads the util,
                        // shows the new size at once.
                        Camera2ResolutionUtil.getInstance().setPreviewSize(size);
                        showCameraResolution();
                    }
                })
                .show();
    }
}
