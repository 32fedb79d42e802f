/*
 * Starts app payments by posting a signed form to a remote order endpoint through OkHttp, then
 * reports the outcome to the caller on the UI thread. The Wx path hands the returned data string
 * straight to PayCallBack.onPaySuccess. The Alipay path passes that string to intentToAlipay,
 * which runs the SDK PayTask on a background thread. checkWXPayOrderInfo reuses the order number
 * and signature that the last payOrderByWxPay call stored in static fields, so it only makes sense
 * after that call. Every outcome hides the loading view before the callback fires, and all
 * requests share one lazily created OkHttpClient.
 */
package com.melmeno.scannerpro.pay;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.scanlibrary.ui.view.ScannerLoadingView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * All members are static, so the class tracks only one current order: each pay call overwrites the
 * shared order number, and for Wx also the signature.
 */
public class PayUtils {

    private static final String TAG = PayUtils.class.getSimpleName();
    // 订单信息服务器接口
    public static final String ALIPAY_ORDER_INFO_URL = "https://api.pay.yungouos.com/api/pay/alipay/appPay?";           // 支付宝
    public static final String WXPAY_ORDER_INFO_URL = "https://api.pay.yungouos.com/api/pay/wxpay/appPay?";              // 微信支付
    /**
     * Unlike the two order URLs, which are POSTed with a form body, this one is used for a GET, so
     * checkWXPayOrderInfo appends its key=value pairs directly after the trailing "?".
     */
    public static final String CHECK_ORDER_INFO_URL = "https://api.pay.yungouos.com/api/system/order/getPayOrderInfo?";  // 查询微信支付订单结果

    // 服务器返回的状态码
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_ACCESS_FAILURE = -200;
    public static final int CODE_PAGE_NOT_FOUND = 404;
    public static final int CODE_SERVER_ERROR = 503;

    /**
     * Null until the first request; every request method calls initHttpClient before newCall so
     * they all reuse this single client.
     */
    private static OkHttpClient mHttpClient;                  // HttpClient对象

    /**
     * Written by both pay methods and read later by the success callbacks and checkWXPayOrderInfo,
     * so a newer payment replaces the order an older one would report.
     */
    private static String mCurrentOrderNumber = "";         // 当前订单号
    /**
     * Set only by payOrderByWxPay and sent again as the sign query value when the order is
     * checked.
     */
    private static String mWXSign = "";                 // 微信支付的签名

    // 通过微信支付方式发起支付请求
    public static void payOrderByWxPay(String orderNumber, final ScannerLoadingView loadingView, final Activity activity, String money, String productDescription, final PayCallBack userCallBack) {

        // Only these five entries go into the signature; attach, notify_url, auto, auto_node and
        // config_no are added to the form later and are sent but not signed.
        Map<String, String> params = new HashMap<>();
        mCurrentOrderNumber = orderNumber;

        String wxpay_out_trade_no = mCurrentOrderNumber;
        String wechatpay_app_id = "YOUR_WXPAY_APP_ID";
        String wechatpay_mch_id = "YOUR_WXPAY_MCH_ID";
        String wechatpay_total_fee = money;
        String wechatpay_body = productDescription;

        params.put("app_id", wechatpay_app_id);
        params.put("out_trade_no", wxpay_out_trade_no);
        params.put("total_fee", wechatpay_total_fee);
        params.put("mch_id", wechatpay_mch_id);
        params.put("body", wechatpay_body);

        // The signature must be built from the same values the form sends below, so a value
        // changed in the form must also be changed in params, or the signed data and the sent data
        // will differ.
        mWXSign = OrderGoods.createSignByWxPay(params);
        initHttpClient();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("app_id", wechatpay_app_id);
        builder.add("out_trade_no", wxpay_out_trade_no);
        builder.add("total_fee", wechatpay_total_fee);
        builder.add("mch_id", wechatpay_mch_id);
        builder.add("body", wechatpay_body);
        builder.add("attach", "");
        builder.add("notify_url", "");
        builder.add("auto", "0");
        builder.add("auto_node", "");
        builder.add("config_no", "");
        builder.add("sign", mWXSign);

        Request request = new Request.Builder()
                .url(WXPAY_ORDER_INFO_URL)
                .post(builder.build()).build();

        // enqueue returns at once and OkHttp calls back on its own worker thread, which is why
        // every branch below posts its UI work through runOnUiThread.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getOrderInfo() onFailure = " + e.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏等待弹窗
                        loadingView.hide();
                        // 通知用户发起订单信息失败
                        userCallBack.onPayFailed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read here on the worker thread because string() blocks; doing it
                    // inside the try sends a read error or a missing body to the catch, which
                    // reports onPayFailed.
                    final String orderInfoString = response.body().string();
                    Log.d(TAG, "response.code() = " + response.code() + ", orderInfoString = " + orderInfoString);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏等待弹窗
                            loadingView.hide();
                            // Any HTTP status other than 200 counts as failure, whatever the JSON
                            // says.
                            if (response.code() == 200) {
                                // The response envelope is parsed into OrderInfoObject and only
                                // its data string is kept. onPaySuccess here means the order was
                                // created, not that money was paid; the payment state is what
                                // checkWXPayOrderInfo later queries.
                                String wechatInfo = new Gson().fromJson(orderInfoString, OrderInfoObject.class).getData();
                                // 将订单号和订单微信支付的的详细信息传递给用户，进行下一步处理
                                userCallBack.onPaySuccess(mCurrentOrderNumber, wechatInfo);
                            } else {
                                userCallBack.onPayFailed();
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "getOrderInfo() Exception = " + e.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏等待弹窗
                            loadingView.hide();
                            // 通知用户发起订单信息失败
                            userCallBack.onPayFailed();
                        }
                    });
                }
            }
        });
    }

    // 用支付宝支付发起支付请求
    public static void payOrderByAliPay(String orderNumber, final ScannerLoadingView loadingView, final Activity activity, String money, String productDescription, final PayCallBack userCallBack) {

        // The Alipay request signs four fields and has no app_id, unlike the Wx request.
        Map<String, String> params = new HashMap<>();
        mCurrentOrderNumber = orderNumber;

        String alipay_out_trade_no = mCurrentOrderNumber;
        String alipy_mch_id = "YOUR_ALIPAY_MCH_ID";
        String alipay_total_fee = money;
        String alipay_body = productDescription;

        params.put("out_trade_no", alipay_out_trade_no);
        params.put("total_fee", alipay_total_fee);
        params.put("mch_id", alipy_mch_id);
        params.put("body", alipay_body);

        // This signature is kept in a local rather than a field because no later query reuses it.
        String sign = OrderGoods.createSignByAliPay(params);
        initHttpClient();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("out_trade_no", alipay_out_trade_no);
        builder.add("total_fee", alipay_total_fee);
        builder.add("mch_id", alipy_mch_id);
        builder.add("body", alipay_body);
        builder.add("attach", "");
        builder.add("notify_url", "");
        builder.add("sign", sign);

        Request request = new Request.Builder()
                .url(ALIPAY_ORDER_INFO_URL)
                .post(builder.build()).build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getOrderInfo() onFailure = " + e.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏等待弹窗
                        loadingView.hide();
                        // 通知用户发起订单信息失败
                        userCallBack.onPayFailed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String orderInfoString = response.body().string();
                    Log.d(TAG, "response.code() = " + response.code() + ", orderInfoString = " + orderInfoString);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // 隐藏等待弹窗
                            loadingView.hide();
                            if (response.code() == 200) {
                                // 解析订单信息，调起支付宝的支付功能
                                String payInfo = new Gson().fromJson(orderInfoString, OrderInfoObject.class).getData();
                                // For Alipay the success callback is deferred to intentToAlipay,
                                // so onPaySuccess fires only after the SDK reports a result.
                                intentToAlipay(activity, payInfo, userCallBack);
                            } else {
                                userCallBack.onPayFailed();
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "getOrderInfo() Exception = " + e.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏等待弹窗
                            loadingView.hide();
                            // 通知用户发起订单信息失败
                            userCallBack.onPayFailed();
                        }
                    });
                }
            }
        });
    }

    // 查询微信支付发起的订单的执行结果
    public static void checkWXPayOrderInfo(final ScannerLoadingView loadingView, final Activity activity, final CheckOrderInfoCallBack orderInfoCallBack) {

        initHttpClient();

        // Builds a GET query from the last Wx order, for example order A1 gives
        // "...?out_trade_no=A1&mch_id=YOUR_WXPAY_MCH_ID&sign=" followed by mWXSign. The mch_id
        // literal must match the one used in payOrderByWxPay.
        Request request = new Request.Builder().url(CHECK_ORDER_INFO_URL + "out_trade_no=" + mCurrentOrderNumber + "&mch_id=" + "YOUR_WXPAY_MCH_ID" + "&sign=" + mWXSign).build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏等待弹窗
                        loadingView.hide();
                        // 通知用户查询订单信息失败
                        orderInfoCallBack.onOrderInfoFailed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String orderInfo = response.body().string();
                    Log.d(TAG, "checkWXPayOrderInfo() response.code() = " + response.code() + ", checkOrderInfo = " + orderInfo);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏等待弹窗
                            loadingView.hide();
                            if (response.code() == 200) {
                                // The envelope's data field is itself a JSON string, so it is
                                // decoded a second time into CheckOrderInfo.
                                String check_orderInfo = new Gson().fromJson(orderInfo, OrderInfoObject.class).getData();
                                CheckOrderInfo checkOrderInfo = new Gson().fromJson(check_orderInfo, CheckOrderInfo.class);
                                orderInfoCallBack.onOrderInfoSuccess(checkOrderInfo);
                            } else {
                                orderInfoCallBack.onOrderInfoFailed();
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "checkPayOrderInfo() Exception = " + e.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏等待弹窗
                            loadingView.hide();
                            // 通知用户查询订单信息失败
                            orderInfoCallBack.onOrderInfoFailed();
                        }
                    });
                }
            }
        });
    }



    // 调起支付宝支付进入支付流程
    public static void intentToAlipay(final Activity activity, final String payInfo, final PayCallBack userCallBack) {

        // payV2 blocks until the SDK returns, so it runs on a separate thread and only the result
        // handling goes back to the UI thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                alipay.showLoading();
                final Map<String, String> resultMap = alipay.payV2(payInfo, true);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alipay.dismissLoading();
                        // Only a resultStatus of exactly "9000" counts as success; a missing key
                        // or any other value leads to onPayFailed.
                        if (resultMap.containsKey("resultStatus")
                                && "9000".equals(resultMap.get("resultStatus"))) {
                            // Alipay success reports the stored order number with an empty remark,
                            // whereas the Wx path passes the order data string as the remark.
                            userCallBack.onPaySuccess(mCurrentOrderNumber, "");
                        } else {
                            userCallBack.onPayFailed();
                        }
                    }
                });
            }
        };

        // A new plain thread is started for every payment; nothing joins or cancels it.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Lazy creation keeps one client, with its connection pool, for every request made through
     * this class.
     */
    private static void initHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }
    }

    // 支付宝或者微信支付完成后在主线程的回调接口
    public interface PayCallBack {
        // 用户完成支付付款
        void onPaySuccess(String order_number, String remark);

        // 用户支付失败
        void onPayFailed();
    }

    // 查询支付订单完成后在主线程的回调接口
    public interface CheckOrderInfoCallBack {
        // 查询订单信息成功
        void onOrderInfoSuccess(CheckOrderInfo checkOrderInfo);

        // 查询订单信息失败
        void onOrderInfoFailed();
    }

}
