/*
 * Registration form that calls APIUtils.register only when the agreement box is ticked, the
 * trimmed user name and both passwords are non-empty, and the two passwords match. Links open the
 * user agreement and privacy policy screens. On success it records the result with
 * APIUtils.setRegisterResult and closes. On failure it only hides the loading view and shows a
 * toast, leaving the form filled.
 */
package com.melmeno.scannerpro.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.scanlibrary.ui.view.ScannerLoadingView;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.bmob.PayUser;
import com.melmeno.scannerpro.util.APIUtils;

/**
 * 注册账号：成功后记下注册结果，回到“我的”页面时刷新登录状态
 */
public class RegisterActivity extends Activity {

    private ImageView iv_privacy_choose_view;
    /**
     * Agreement starts unticked, and only clicks on the agreement row change it.
     */
    private boolean isChoosedPrivacy = false;
    private ScannerLoadingView loadingView;
    private EditText tvPasswordInput, tvPasswordConfirmInput, tvUserNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        iv_privacy_choose_view = (ImageView) findViewById(R.id.iv_privacy_choose_view);
        loadingView = (ScannerLoadingView) findViewById(R.id.loadingView);
        tvUserNameInput = (EditText) findViewById(R.id.input_username);
        tvPasswordInput = (EditText) findViewById(R.id.input_password);
        tvPasswordConfirmInput = (EditText) findViewById(R.id.input_password_confirm);
        initListener();
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.rl_privacy_choose_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips the flag and swaps the icon to match, so e.g. two clicks leave
                // it unticked again.
                isChoosedPrivacy = !isChoosedPrivacy;
                iv_privacy_choose_view.setBackgroundResource(isChoosedPrivacy ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
            }
        });

        findViewById(R.id.tv_user_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegisterActivity.this, UserPrivacyActivity.class));
            }
        });

        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegisterActivity.this, PrivacyPolicyActivity.class));
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    /**
     * Checks run in a fixed order (agreement, empty fields, mismatch) and stop at the first
     * failure. For example, an unticked box with empty fields shows only the agreement toast.
     */
    private void register() {
        String userName = tvUserNameInput.getText().toString().trim();
        // Passwords are trimmed too, so "abc " and "abc" count as equal, and leading or trailing
        // spaces are never sent.
        String password = tvPasswordInput.getText().toString().trim();
        String passwordConfirm = tvPasswordConfirmInput.getText().toString().trim();
        if(!isChoosedPrivacy){
            Toast.makeText(this, getResources().getString(R.string.toast_string_register_agree_first), Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirm)){
            Toast.makeText(this, getResources().getString(R.string.toast_string_user_password_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!password.equals(passwordConfirm)){
            Toast.makeText(this, getResources().getString(R.string.toast_string_password_not_same), Toast.LENGTH_SHORT).show();
            return;
        }
        loadingView.show(getResources().getString(R.string.loading_string_registering));
        APIUtils.register(getApplicationContext(), userName, password, new APIUtils.RegisterCallback() {
            @Override
            public void registerSuccess(PayUser payUser) {
                loadingView.hide();
                // The outcome travels only through this shared flag and not through setResult, so
                // it must be set before finish.
                APIUtils.setRegisterResult(true);
                Toast.makeText(RegisterActivity.this, getResources().getString(R.string.toast_string_register_success), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void registerFailed() {
                loadingView.hide();
                Toast.makeText(RegisterActivity.this, getResources().getString(R.string.toast_string_register_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
