/*
 * Static relay for login and payment results: a screen registers a callback, and the notify
 * methods forward results to whichever callback was registered last. Each setter replaces the
 * previous callback, and a notify with no callback set is dropped.
 */
package com.melmeno.scannerpro.Interface;

import android.os.Handler;
import android.os.Looper;

/**
 * 微信登录、支付结果的回调中转：页面设置回调，微信回调页（wxapi）通过 notify 方法把结果交回
 */
public class WeiChatManager {

    /**
     * Held statically, so a registered screen stays referenced until another callback or null
     * replaces it.
     */
    private static OnWeiChatLoginCallback mLoginCallback;
    private static OnWeiChatPayCallback mPayCallback;

    public static void setOnWeiChatLoginCallback(OnWeiChatLoginCallback callback) {
        mLoginCallback = callback;
    }

    public static void setOnWeiChatPayCallback(OnWeiChatPayCallback callback) {
        mPayCallback = callback;
    }

    public static void notifyLoginSuccess(String name, String gender, String city, String province,
                                          String country, String headUrl) {
        if (mLoginCallback != null) {
            mLoginCallback.onLoginSuccess(name, gender, city, province, country, headUrl);
        }
    }

    public static void notifyLoginFailed() {
        if (mLoginCallback != null) {
            mLoginCallback.onLoginFailed();
        }
    }

    /**
     * 支付结果在主线程回调（支付成功后页面要刷新界面）
     */
    public static void notifyPayResult(final boolean success) {
        // Posting to the main looper lets any thread call this; the callback is read when the
        // runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPayCallback == null) return;
                if (success) {
                    mPayCallback.onPaySuccess();
                } else {
                    mPayCallback.onPayFailed();
                }
            }
        });
    }

    public interface OnWeiChatLoginCallback {
        void onLoginSuccess(String name, String gender, String city, String province, String country, String headUrl);

        void onLoginFailed();
    }

    public interface OnWeiChatPayCallback {
        void onPaySuccess();

        void onPayFailed();
    }
}
