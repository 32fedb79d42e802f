/*
 * Runs the profile and login screen: it shows either a username/password login form or the
 * logged-in state, depending on APIUtils.isLogin. The avatar comes from the gallery; it is
 * rotated, scaled, saved to USER_HEAD_IMAGE_PATH and then displayed. WeChat login is split in two
 * steps: loginByWeichat sends the auth request, and the WeiChatManager callback only records the
 * profile and sets loginByWeichatSuccess, which onResume later consumes to update the screen.
 * Logout, name edits and password resets go through dialogs that call APIUtils and report back by
 * callbacks that hide the loading view.
 */
package com.melmeno.scannerpro.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.Interface.WeiChatManager;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.View.CircleImageView;
import com.melmeno.scannerpro.data.bmob.PayUser;
import com.melmeno.scannerpro.dialog.ResetPasswordDialog;
import com.melmeno.scannerpro.dialog.UserNameEditDialog;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.GlideUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyProfileActivity extends Activity {

    private ImageView iv_privacy_choose_view;
    /**
     * Tracks the privacy-agreement tick; the row click toggles it, password login refuses to start
     * while it is false, and logout sets it back to false.
     */
    private boolean isChoosedPrivacy = false;
    /**
     * Avatar bitmap owned by this activity; it is swapped only after a successful save, and the
     * previous one is recycled once the new one is on screen.
     */
    private Bitmap mHeadBitmap;
    /**
     * Request code for the gallery pick; onActivityResult handles a result only when it carries
     * this code and RESULT_OK.
     */
    private static final int REQUEST_CHOOSE_HEAD_IMG = 123;
    private CircleImageView iv_head;
    private MtgUIDialog mDialog;
    private TextView tv_vip_info,tv_title,tv_user_name;
    private ScannerLoadingView loadingView;
    private EditText tvPasswordInput,tvPasswordConfirmInput,tvUserNameInput;
    private View iv_vip;
    /**
     * Filled by the WeChat login callback; nickName and avatarUrl are the values onResume puts on
     * screen.
     */
    private String nickName,sex,city,province,country,avatarUrl;
    /**
     * Set from the WeChat callback and cleared in onResume, so the login UI update runs once per
     * successful login.
     */
    private boolean loginByWeichatSuccess;
    private ResetPasswordDialog mResetPasswordDialog;
    private UserNameEditDialog mUserNameEditDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // initView must run before initListener, because the listeners use fields such as iv_head
        // that are only assigned in initView.
        initView();
        initListener();
        initVipInfo();
    }

    /**
     * The expiry text is shown only for VIP users; this is called again after each login because
     * the VIP state can change.
     */
    private void initVipInfo() {
        if(APIUtils.isIsVIP()){
            tv_vip_info.setText("我的会员：" + APIUtils.getVipOverdueTime(this));
            tv_vip_info.setVisibility(View.VISIBLE);
        }else{
            tv_vip_info.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // Avatar URL stored by the WeChat login branch in onResume; it is used only when no local
        // head image file exists.
        final String head = SharedPreferencesUtil.getString(this, "LOGIN_USER_AVATOR_URL", "");
        iv_privacy_choose_view = (ImageView) findViewById(R.id.iv_privacy_choose_view);
        iv_head = (CircleImageView) findViewById(R.id.iv_head);
        loadingView = (ScannerLoadingView) findViewById(R.id.loadingView);
        tvUserNameInput = (EditText) findViewById(R.id.input_username);
        tvPasswordInput = (EditText) findViewById(R.id.input_password);
        tvPasswordConfirmInput = (EditText) findViewById(R.id.input_password_confirm);
        tv_vip_info = (TextView) findViewById(R.id.tv_vip_info);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_vip = findViewById(R.id.iv_vip);
        iv_vip.setVisibility(APIUtils.isIsVIP() ? View.VISIBLE : View.GONE);
        // The login form is visible only while nobody is logged in, and the title switches with
        // it.
        findViewById(R.id.ll_login_layout).setVisibility(APIUtils.isLogin(this)?View.GONE:View.VISIBLE);
        tv_title.setText( APIUtils.isLogin(this)?"我的":"登录");
        tv_user_name.setText(APIUtils.getUserNameFromSharedPredernce(this));
        // A locally saved avatar takes priority over the remote URL.
        if (FileUtils.isFileExist(ScanConstants.USER_HEAD_IMAGE_PATH)) {
            iv_head.setImageURI(Uri.parse(ScanConstants.USER_HEAD_IMAGE_PATH));
        } else if (!TextUtils.isEmpty(head)){
            GlideUtils.loadImageUrl(this, head, iv_head);
        }
    }

    private void openMediaContent() {
        Intent mediaIntent;

        String[] mimeTypes = {"image/jpeg", "image/png"};
        mediaIntent = new Intent(Intent.ACTION_PICK);
        mediaIntent.setType("image/*");
        mediaIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(mediaIntent, REQUEST_CHOOSE_HEAD_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_HEAD_IMG && resultCode == RESULT_OK) {
            Bitmap rotateBitmap;

            try {
                // Any exception in this block, including a NullPointerException from a missing
                // result intent, ends in the failure toast below and leaves the old avatar in
                // place.
                int degree = BitmapUtils.readPicDegree(data.getData().getPath());
                Log.d("PickImageFragment", "拍照后的照片角度 = " + BitmapUtils.degreeTakePhoto);
                Bitmap bitmap = BitmapUtils.getBitmapFromUri(this, data.getData(), true);
                // A nonzero angle from readPicDegree (for example 90) produces a rotated copy; at
                // 0 the decoded bitmap is used as it is.
                if (degree != 0) {
                    rotateBitmap = BitmapUtils.rotateBitmap(bitmap, degree);
                } else {
                    rotateBitmap = bitmap;
                }

                // The old bitmap is kept so it can be restored if the save fails, and recycled
                // only after the new one replaces it in iv_head.
                Bitmap oldHeadBitmap = mHeadBitmap;
                mHeadBitmap = BitmapUtils.scaleBitmap(rotateBitmap, 200);
                // The user data directory is created first so that saveBitmapToLocal has a place
                // to write the file.
                FileUtils.checkAndCreateDirectory(ScanConstants.USER_DATA_PATH);
                boolean saved = BitmapUtils.saveBitmapToLocal(ScanConstants.USER_HEAD_IMAGE_PATH, mHeadBitmap);
                // The identity check stops the code from recycling the bitmap that is about to be
                // displayed when scaleBitmap returns the same object; when no rotation happened,
                // this also frees the decoded bitmap.
                if(rotateBitmap != mHeadBitmap){
                    BitmapUtils.recycleBitmap(rotateBitmap);
                }
                // Rolling the field back keeps mHeadBitmap pointing at the bitmap still shown in
                // iv_head.
                if (!saved) { // 没保存下来的头像不显示，旧头像保留
                    BitmapUtils.recycleBitmap(mHeadBitmap);
                    mHeadBitmap = oldHeadBitmap;
                    Toast.makeText(this, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                iv_head.setImageBitmap(mHeadBitmap);
                // 旧头像不再显示后才回收
                BitmapUtils.recycleBitmap(oldHeadBitmap);
            } catch (Exception e) {
                Toast.makeText(this, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first so later resumes do not repeat the update; the stored avatar
        // URL lets initView load the same picture next time.
        if(loginByWeichatSuccess){
            loginByWeichatSuccess = false;
            Toast.makeText(this, "登录成功!", Toast.LENGTH_SHORT).show();
            tv_user_name.setText(nickName);
            tv_title.setText("我的");
            findViewById(R.id.ll_login_layout).setVisibility(View.GONE);
            GlideUtils.loadImageUrl(this, avatarUrl, iv_head);
            SharedPreferencesUtil.putString(this, "LOGIN_USER_AVATOR_URL", avatarUrl);
            // Registers an account for the WeChat nickname after the screen has switched to the
            // logged-in state.
            APIUtils.registerAccountByWeichat(this, nickName);
            initVipInfo();
        }else if(APIUtils.isRegisterSuccess()){
            APIUtils.setRegisterResult(false);
            findViewById(R.id.ll_login_layout).setVisibility(APIUtils.isLogin(this)?View.GONE:View.VISIBLE);
            tv_title.setText( APIUtils.isLogin(this)?"我的":"登录");
            tv_user_name.setText(APIUtils.getUserNameFromSharedPredernce(this));
        }
    }

    private void initListener() {
        findViewById(R.id.rl_privacy_choose_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isChoosedPrivacy = !isChoosedPrivacy;
                iv_privacy_choose_view.setBackgroundResource(isChoosedPrivacy ? R.mipmap.ic_privacy_choosed : R.mipmap.ic_privacy_unchoosed);
            }
        });

        findViewById(R.id.tv_user_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyProfileActivity.this, UserPrivacyActivity.class));
            }
        });

        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyProfileActivity.this, PrivacyPolicyActivity.class));
            }
        });

        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyProfileActivity.this, RegisterActivity.class));
            }
        });

        // The callback touches no views; it only stores the profile and raises the flag, and
        // onResume turns that into UI changes.
        WeiChatManager.setOnWeiChatLoginCallback(new WeiChatManager.OnWeiChatLoginCallback() {
            @Override
            public void onLoginSuccess(String name, String gender, String userCity, String userProvince, String userCountry, String headUrl) {
                nickName = name;
                sex = gender;
                city = userCity;
                province = userProvince;
                country = userCountry;
                avatarUrl = headUrl;
                loginByWeichatSuccess = true;
            }

            @Override
            public void onLoginFailed() {

            }
        });

        iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMediaContent();
            }
        });

        findViewById(R.id.ll_login_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        findViewById(R.id.btn_log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showLogOutDialog();
            }
        });

        findViewById(R.id.iv_login_weichat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginByWeichat();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.buttonEditUsername).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserNameEditDialog();
            }
        });

        findViewById(R.id.buttonEditPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetPasswordDialog();
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order (agreement, non-empty trimmed fields, matching
                // passwords), and the first failure shows a toast and returns before any network
                // call. For example, "abc " and "abc" count as matching after trim.
                if(!isChoosedPrivacy){
                    Toast.makeText(MyProfileActivity.this, "请先勾选同意再登录!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(tvUserNameInput.getText().toString().trim())||
                        TextUtils.isEmpty(tvPasswordInput.getText().toString().trim())||
                        TextUtils.isEmpty(tvPasswordConfirmInput.getText().toString().trim())){
                    Toast.makeText(MyProfileActivity.this, "用户名和密码不能为空!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!tvPasswordInput.getText().toString().trim().equals(tvPasswordConfirmInput.getText().toString().trim())){
                    Toast.makeText(MyProfileActivity.this, "输入的密码和确认密码不一致!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keyboard is hidden and the loading view shown before the asynchronous login,
                // and both callbacks hide the loading view again.
                hideKeyboard();
                loadingView.show("正在登录...");
                APIUtils.login(getApplicationContext(), tvUserNameInput.getText().toString().trim(), tvPasswordInput.getText().toString().trim(), new APIUtils.loginCallback() {
                    @Override
                    public void loginSuccess(PayUser user) {
                        Log.d("SSQQLL", "--> MyProfileActivity loginSuccess.");
                        Toast.makeText(MyProfileActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                        findViewById(R.id.ll_login_layout).setVisibility(View.GONE);
                        tv_title.setText("我的");
                        tv_user_name.setText(user.getUserName());
                        // isIsVIP is read again here because the login can change the VIP state
                        // that was shown before.
                        iv_vip.setVisibility(APIUtils.isIsVIP() ? View.VISIBLE : View.GONE);
                        loadingView.hide();
                        initVipInfo();
                    }

                    @Override
                    public void loginFailed() {
                        Log.d("SSQQLL", "--> MyProfileActivity loginFailed.");
                        Toast.makeText(MyProfileActivity.this, "登录失败！请重试！", Toast.LENGTH_SHORT).show();
                        loadingView.hide();
                    }
                });
            }
        });
    }

    /**
     * Returns early while a logout dialog is already showing, so repeated taps do not stack
     * dialogs; otherwise it builds a fresh dialog each time.
     */
    private void showLogOutDialog() {
        if (mDialog != null && mDialog.isShowing()){
            return;
        }
        mDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle("退出登录");
        mDialog.setShowMsg("退出登录将清空当前用户信息，确认退出登录吗？");
        mDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // Logout blanks the stored user name and id, then brings back the login form and
                // clears the privacy tick, so the next login needs the agreement again.
                APIUtils.setUserNameToSharedPredernce(MyProfileActivity.this, "");
                APIUtils.setUserIdToSharedPredernce(MyProfileActivity.this, "");
                findViewById(R.id.ll_login_layout).setVisibility(View.VISIBLE);
                tv_title.setText("登录");
                isChoosedPrivacy = false;
                iv_privacy_choose_view.setBackgroundResource(R.mipmap.ic_privacy_unchoosed);
            }
        });
        mDialog.setThridBtnText(null, null);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Nothing is returned here; the screen learns the outcome only through the WeiChatManager
     * callback registered in initListener.
     */
    private void loginByWeichat() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope asks for the user's profile, which the callback then receives
        // as name, gender, location and avatar URL.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    /**
     * Does nothing when there is no focused view or no input method service.
     */
    private void hideKeyboard(){
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The dialog and its listener are created once and then reused, so later calls only show it
     * again and open the keyboard.
     */
    private void showUserNameEditDialog() {
        if(mUserNameEditDialog == null) {
            mUserNameEditDialog = new UserNameEditDialog(this);
            mUserNameEditDialog.setBtnClickLstener(new UserNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(final String text) {
                    loadingView.show("修改中...");
                    APIUtils.updateUserName(MyProfileActivity.this, text, new APIUtils.updateCallback() {
                        @Override
                        public void updateSuccess() {
                            loadingView.hide();
                            tv_user_name.setText(text);
                            APIUtils.setUserNameToSharedPredernce(MyProfileActivity.this, text);
                            Toast.makeText(MyProfileActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void updateFailed() {
                            loadingView.hide();
                            Toast.makeText(MyProfileActivity.this, "修改失败！请重试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mUserNameEditDialog.show();
        mUserNameEditDialog.showSoftKeyboard();
    }

    /**
     * Follows the same lazy create-and-reuse pattern as the name dialog; the new password goes
     * only to APIUtils.updateUserPassword and is not kept on this screen.
     */
    private void showResetPasswordDialog() {
        if(mResetPasswordDialog == null) {
            mResetPasswordDialog = new ResetPasswordDialog(this);
            mResetPasswordDialog.setBtnClickLstener(new ResetPasswordDialog.OnClickListener() {
                @Override
                public void onConfirm(String text) {
                    loadingView.show("重置中...");
                    APIUtils.updateUserPassword(MyProfileActivity.this, text, new APIUtils.updateCallback() {
                        @Override
                        public void updateSuccess() {
                            loadingView.hide();
                            Toast.makeText(MyProfileActivity.this, "重置成功！", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void updateFailed() {
                            loadingView.hide();
                            Toast.makeText(MyProfileActivity.this, "重置失败！请重试！", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onCancel() {

                }
            });
        }
        mResetPasswordDialog.show();
        mResetPasswordDialog.showSoftKeyboard();
    }


}
