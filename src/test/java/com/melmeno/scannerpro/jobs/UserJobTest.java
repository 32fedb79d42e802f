/*
 * Drives the account screen end to end under Robolectric. Each test reaches MyProfileActivity from
 * home and Settings through profile(), then types into fields, clicks, and checks titles, toasts,
 * visibility and the VIP flag in APIUtils. Users and orders are saved as Bmob model objects, and
 * the main looper is idled so that queued work runs before the screen is opened. Callbacks given
 * to APIUtils.login and to the WeChat login record their outcomes as strings in answers, and tests
 * read them back in call order. The VIP flag and register result in APIUtils are cleared around
 * every test, so login state does not pass from one test to the next.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.idle;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeno.scannerpro.Interface.WeiChatManager;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.bmob.PayOrder;
import com.melmeno.scannerpro.data.bmob.PayUser;
import com.melmeno.scannerpro.user.MyProfileActivity;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.wxapi.WXEntryActivity;
import com.scanlibrary.data.ScanConstants;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The user's account, reached from home's settings button, Settings' "my profile". */
@RunWith(RobolectricTestRunner.class)
public class UserJobTest {

    /**
     * Outcomes written by the login and WeChat callbacks, in the order the callbacks ran. JUnit
     * makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    @After
    public void notLoggedInNorVip() {
        APIUtils.setIsVIP(false);
        APIUtils.setRegisterResult(false);
    }

    /** home → settingButton → SettingActivity → tv_my_profile → MyProfileActivity */
    static ActivityController<MyProfileActivity> profile() {
        // The settings click starts Settings; next() yields that intent and open(...) turns it
        // into an activity, so the following click reaches the "my profile" entry.
        click(Jobs.home(), R.id.settingButton);
        click(open(next()), R.id.tv_my_profile);
        // The profile is built from the intent the Settings click started and taken through setup
        // so its views exist. idle() then runs posted work. The controller is returned rather than
        // the activity, so registerFromTheProfile can pause and resume it.
        ActivityController<MyProfileActivity> profile = Robolectric.buildActivity(MyProfileActivity.class, next()).setup();
        idle();
        return profile;
    }

    static String text(Activity activity, int id) {
        // The cast needs a TextView or a subclass; an id of another view type throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, String... texts) {
        // Fields are filled in the order name, password, confirmation, so one to three texts may
        // be passed; a fourth would index past ids. The profile and register screens share these
        // ids, which lets this helper serve both.
        int[] ids = {R.id.input_username, R.id.input_password, R.id.input_password_confirm};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
        }
    }

    private PayUser user(String name, String password, String orderId) {
        PayUser user = new PayUser();
        user.setUserName(name);
        user.setUserPassword(password);
        user.setPayOrderObjectId(orderId);
        // save(null) is given no listener; the idle() after it runs queued main-thread work before
        // the test continues.
        user.save(null);
        idle();
        return user;
    }

    private void logIn(MyProfileActivity profile, String name, String password) {
        // The password is typed into the confirmation id as well, then the login button is tapped.
        type(profile, name, password, password);
        click(profile, R.id.btn_login);
    }

    /** Log in to an account whose purchase (on another phone) is in the cloud: the VIP shows; then log out. */
    @Test
    public void logInShowsTheVipOfTheAccountThenLogOut() {
        PayOrder order = new PayOrder();
        // The order belongs to a different device id, so on this phone the VIP can only come
        // through the logged-in account.
        order.setDeviceID("another-phone");
        order.setOrderType("1");
        // Expiry in seconds: now plus 49 × 365 × 86400 = 1,545,264,000 s, about 49 years ahead.
        // The profile shows this as "永久", as asserted below.
        order.setOverduTimestamp(String.valueOf(System.currentTimeMillis() / 1000 + 49 * 365 * 86400L));
        order.save(null);
        idle();
        // The user is linked to the order by its objectId, which the test reads after the save and
        // idle().
        user("zhang", "secret1", order.getObjectId());

        MyProfileActivity profile = profile().get();
        // While logged out, the title is the login title and the VIP line is hidden.
        assertEquals("登录", text(profile, R.id.tv_title));
        assertEquals(View.GONE, profile.findViewById(R.id.tv_vip_info).getVisibility());
        // The privacy agreement row is ticked before the login attempt, as in
        // emptyNameOrPasswordIsRefused.
        click(profile, R.id.rl_privacy_choose_view);
        logIn(profile, "zhang", "secret1");
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("我的", text(profile, R.id.tv_title));
        assertEquals("zhang", text(profile, R.id.tv_user_name));
        assertEquals(View.GONE, profile.findViewById(R.id.ll_login_layout).getVisibility());
        // After login the VIP line and icon come from the account's cloud order, not from this
        // device, and APIUtils' VIP flag is set.
        assertEquals("我的会员：永久", text(profile, R.id.tv_vip_info));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_vip).getVisibility());
        assertTrue(APIUtils.isIsVIP());

        // Logging out asks for confirmation. The OK button of the latest dialog confirms it, and
        // the screen returns to the login layout.
        click(profile, R.id.btn_log_out);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tb_btn_ok));
        assertEquals("登录", text(profile, R.id.tv_title));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_login_layout).getVisibility());
        assertFalse(APIUtils.isLogin(app()));
    }

    /** Register (RegisterActivity from the profile's tv_register): back on the profile the user is logged in. */
    @Test
    public void registerFromTheProfile() {
        // The controller is kept so the profile can be paused and resumed after registration.
        ActivityController<MyProfileActivity> controller = profile();
        MyProfileActivity profile = controller.get();
        click(profile, R.id.tv_register);
        // The register screen is built from the intent that the tv_register click started.
        Activity register = open(next());
        type(register, "wang", "pw123", "pw123");
        click(register, R.id.rl_privacy_choose_view);
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.toast_string_register_success), ShadowToast.getTextOfLatestToast());
        // A successful registration shows its toast and finishes the register activity.
        assertTrue(register.isFinishing());

        // The assertions after this depend on the profile updating from the new login state when
        // it resumes.
        controller.pause().resume();
        assertEquals("我的", text(profile, R.id.tv_title));
        assertEquals("wang", text(profile, R.id.tv_user_name));
        // Logging in with the same name and password checks that the account was stored; idle()
        // runs the callback that adds "in wang".
        APIUtils.login(app(), "wang", "pw123", loginAnswer());
        idle();
        assertEquals("in wang", answers.get(0));
    }

    /** Edit the profile: a new user name, a new password, an avatar picked from the gallery. */
    @Test
    public void editNamePasswordAndAvatar() {
        // Registers "zhao" directly through APIUtils with no callback, so the profile opens logged
        // in.
        APIUtils.register(app(), "zhao", "old", null);
        idle();
        MyProfileActivity profile = profile().get();

        // The name is changed through a dialog, and the new name shows on the profile at once.
        click(profile, R.id.buttonEditUsername);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_text_input)).setText("zhao2");
        click(dialog.findViewById(R.id.btn_confirm));
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("zhao2", text(profile, R.id.tv_user_name));

        click(profile, R.id.buttonEditPassword);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_text_password)).setText("new");
        ((EditText) dialog.findViewById(R.id.et_text_password_confirm)).setText("new");
        click(dialog.findViewById(R.id.btn_confirm));
        assertEquals("重置成功！", ShadowToast.getTextOfLatestToast());
        // Both logins are queued before a single idle(), and answers keeps them in call order: the
        // old password fails, the new one logs in as "zhao2".
        APIUtils.login(app(), "zhao2", "old", loginAnswer());
        APIUtils.login(app(), "zhao2", "new", loginAnswer());
        idle();
        assertEquals("failed", answers.get(0));
        assertEquals("in zhao2", answers.get(1));

        // Tapping the avatar starts an ACTION_PICK intent. Jobs.answer returns a page file to it
        // as the picked image, and the avatar is stored at USER_HEAD_IMAGE_PATH.
        click(profile, R.id.iv_head);
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Jobs.answer(profile, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Jobs.page("face"))));
        assertEquals(200, BitmapFactory.decodeFile(ScanConstants.USER_HEAD_IMAGE_PATH).getWidth());
    }

    /** The avatar from a phone's upright photo (stored turned, EXIF 90°), then a file that is no picture: the first stays. */
    @Test
    public void avatarOfATurnedPhotoThenNoPicture() throws Exception {
        MyProfileActivity profile = profile().get();
        File photo = Jobs.page("upright");
        // The 90° orientation is written into the file's EXIF, so the avatar code must read it and
        // turn the picture.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        click(profile, R.id.iv_head);
        Jobs.answer(profile, next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The asserted height of the stored avatar is taken after the turn has been applied.
        assertEquals(150, BitmapFactory.decodeFile(ScanConstants.USER_HEAD_IMAGE_PATH).getHeight());

        // The file has a .jpg name but its bytes are plain text, so decoding it as a picture
        // fails.
        File notes = new File(app().getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "no picture".getBytes());
        click(profile, R.id.iv_head);
        Jobs.answer(profile, next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // This step has no assertion: it passes if drawing the avatar view after the failed pick
        // throws nothing.
        profile.findViewById(R.id.iv_head).draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** An empty name or password is refused, by the registration and by the login. */
    @Test
    public void emptyNameOrPasswordIsRefused() {
        MyProfileActivity profile = profile().get();
        click(profile, R.id.rl_privacy_choose_view);
        // An empty password alone is enough to be refused, and so is an empty name below.
        logIn(profile, "zhang", "");
        assertEquals("用户名和密码不能为空!", ShadowToast.getTextOfLatestToast());
        logIn(profile, "", "secret1");
        assertEquals("用户名和密码不能为空!", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", text(profile, R.id.tv_title));

        click(profile, R.id.tv_register);
        Activity register = open(next());
        click(register, R.id.rl_privacy_choose_view);
        // The register screen refuses an empty name with its own string resource.
        type(register, "", "pw", "pw");
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.toast_string_user_password_empty), ShadowToast.getTextOfLatestToast());
        // A single space as the password counts as empty here, as the same toast follows.
        type(register, "wang", " ", " ");
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.toast_string_user_password_empty), ShadowToast.getTextOfLatestToast());
        // After both refusals the register screen is still open and nobody is logged in.
        assertFalse(register.isFinishing());
        assertFalse(APIUtils.isLogin(app()));
    }

    /**
     * Log in with WeChat. WeChat is not installed here; its answer (an authorisation code, as WeChat sends it to
     * the app's WXEntryActivity) reaches the profile's callback as a failed login: the user's name and avatar are on
     * WeChat's server.
     */
    @Test
    public void weChatLogin() {
        MyProfileActivity profile = profile().get();
        // WeChat is absent, so the tap shows no toast and starts no activity.
        click(profile, R.id.iv_login_weichat);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(next());

        // The callback that the profile registered is read from WeiChatManager's static
        // mLoginCallback. It is then wrapped so each outcome is recorded before being passed on to
        // the profile.
        final WeiChatManager.OnWeiChatLoginCallback profileCallback =
                ReflectionHelpers.getStaticField(WeiChatManager.class, "mLoginCallback");
        WeiChatManager.setOnWeiChatLoginCallback(new WeiChatManager.OnWeiChatLoginCallback() {
            @Override
            public void onLoginSuccess(String name, String gender, String city, String province, String country, String headUrl) {
                answers.add("success");
                profileCallback.onLoginSuccess(name, gender, city, province, country, headUrl);
            }

            @Override
            public void onLoginFailed() {
                answers.add("failed");
                profileCallback.onLoginFailed();
            }
        });
        // Builds the response that WeChat would send after authorisation: ERR_OK with a code and a
        // state.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code";
        resp.state = "wechat_sdk_demo_test";
        // Addresses the message to this app's WXEntryActivity; send() starts it with the response
        // in the bundle.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The token key is added to the same bundle that holds the response fields.
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app(), args);
        // The entry activity handles the response and finishes. The code alone gives no user data,
        // so the profile's callback receives a failed login.
        Activity entry = open(next());
        assertTrue(entry.isFinishing());
        // Exactly one outcome is recorded, "failed", and the profile stays logged out.
        assertEquals("[failed]", answers.toString());
        assertEquals("登录", text(profile, R.id.tv_title));
        assertFalse(APIUtils.isLogin(app()));
    }

    private APIUtils.loginCallback loginAnswer() {
        // Records "in " plus the user name on success and "failed" on failure, so tests can
        // compare answers in callback order.
        return new APIUtils.loginCallback() {
            @Override
            public void loginSuccess(PayUser payUser) {
                answers.add("in " + payUser.getUserName());
            }

            @Override
            public void loginFailed() {
                answers.add("failed");
            }
        };
    }
}
