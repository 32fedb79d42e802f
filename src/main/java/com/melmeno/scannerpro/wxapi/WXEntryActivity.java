/*
 * Receives WeChat's reply to a login request and closes at once, so it shows no screen. Each reply
 * is dispatched by the SDK to onResp, and an auth reply is reported to WeiChatManager as a failed
 * login.
 */
package com.melmeno.scannerpro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melmeno.scannerpro.Interface.WeiChatManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录的结果回调页（微信 SDK 约定的包名和类名）：把登录结果交给 WeiChatManager
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
        // Finishes right after dispatch; the result travels on through WeiChatManager, not through
        // this activity.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 授权码要拿到微信的服务器换取用户昵称和头像（需要应用密钥），这里换不到：登录失败
            WeiChatManager.notifyLoginFailed();
        }
    }
}
