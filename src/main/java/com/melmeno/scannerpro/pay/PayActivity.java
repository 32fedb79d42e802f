/*
 * Runs the membership purchase screen. Picking one of three plans sets orderPrice and description
 * together. Paying goes straight to Alipay, or, when APIUtils allows WeChat Pay, through a dialog
 * that offers both. Each path creates an order number and hands it to PayUtils. Alipay reports
 * success straight back. WeChat success arrives through WeiChatManager's callback, or is assumed
 * in onResume once WeChat order data exists and the user is still not VIP. handlePaySuccess marks
 * the user VIP, stores the expiry locally and uploads a PayOrder with Bmob, while a 90-minute
 * countdown runs on a Handler.
 */
package com.melmeno.scannerpro.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.Interface.WeiChatManager;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.bmob.PayOrder;
import com.melmeno.scannerpro.dialog.PayDialog;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.DeviceIDUtil;
import com.melmeno.scannerpro.util.RomUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity implements View.OnClickListener {

    private View ll_pay;
    private View btn_back;
    private TextView btn_time_1;
    private TextView btn_time_2;
    private TextView btn_time_3;
    private TextView btn_time_4;
    private TextView btn_pay;
    private TextView btn_pay_old;
    private PayDialog payDialog;
    private ScannerLoadingView loadingView;
    /**
     * Created once in regToWx and refilled by every intentToWxPay call.
     */
    private PayReq req;
    private IWXAPI api;

    /**
     * This default matches the forever plan; onClick always replaces the price and the description
     * together.
     */
    private String orderPrice = String.valueOf(OrderGoods.PRICE_FOREVER);

    private String description = OrderGoods.PRICE_FOREVER_DESCRIPTION;
    /**
     * Set to "微信" or "支付宝" when a payment starts. onResume checks it, and handlePaySuccess stores
     * it with the order.
     */
    private String payTypeName = "";
    /**
     * Overwritten by each payment attempt, and the WeChat success paths read it later, so it
     * always belongs to the most recent attempt.
     */
    private String mOrderNumber;
    /**
     * Non-empty only between PayUtils returning WeChat order data and a WeChat failure clearing
     * it; onResume treats it as a pending-payment flag.
     */
    private String mWxOrderInfo = "";

    /**
     * 90 minutes in milliseconds, which is 5,400,000.
     */
    private int leftTime = 1000 * 60 * 90;

    Handler handler = new Handler();
    /**
     * countTime reposts this runnable, so a single chain of ticks runs from onCreate until
     * leftTime reaches 0 or onDestroy removes it.
     */
    Runnable update_thread = new Runnable() {
        public void run() {
            countTime();
        }
    };

    //每隔10ms更新leftTime
    private void countTime() {
        // Each tick subtracts a fixed 10 ms and reposts itself at least 10 ms later, so the
        // countdown follows ticks rather than the clock and never runs ahead of real time.
        leftTime -= 10;
        Log.d("PayActivity", "leftTime=" + leftTime);
        if (leftTime > 0) {
            formatLongToTimeStr(leftTime);
            handler.postDelayed(update_thread, 10);

        } else {
            leftTime = 0;
            handler.removeCallbacks(update_thread);
        }
    }

    //把毫秒转成 00：00：00：00这种形式
    public void formatLongToTimeStr(int timeMS) {
        // 5,399,990 ms gives second 5399 and ms 99, then minute 89 and second 59, then hour 1 and
        // minute 29, which shows as 01, 29, 59, 99; ms holds hundredths, not milliseconds.
        int hour = 0;
        int minute = 0;
        int second = timeMS / 1000;
        int ms = timeMS % 1000 / 10;
        if (second >= 60) {
            minute = second / 60;
            second = second % 60;
        }
        if (minute >= 60) {
            hour = minute / 60;
            minute = minute % 60;
        }

        // Each part is padded with a leading zero below 10.
        btn_time_1.setText((hour < 10 ? "0" + hour : "" + hour));
        btn_time_2.setText((minute < 10 ? "0" + minute : "" + minute));
        btn_time_3.setText((second < 10 ? "0" + second : "" + second));
        btn_time_4.setText((ms < 10 ? "0" + ms : "" + ms));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);
        // Views must be looked up before listeners are attached and before countTime writes to the
        // timer TextViews.
        initView();
        initListener();

        regToWx();
        countTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WXPayEntryActivity", "PayActivity --> onResume()  --> ");
        // Returning from WeChat with order data issued and VIP still unset is taken as success.
        // The VIP check stops a repeat after handlePaySuccess has already run, and a WeChat
        // failure clears mWxOrderInfo so the check fails.
        if (payTypeName.equals("微信") && !APIUtils.isIsVIP() && !TextUtils.isEmpty(mWxOrderInfo)) {
            handlePaySuccess(mOrderNumber);
        }
    }

    private void initListener() {
        ll_pay.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        findViewById(R.id.ll_price_forever).setOnClickListener(this);
        findViewById(R.id.ll_price_12_month).setOnClickListener(this);
        findViewById(R.id.ll_price_3_month).setOnClickListener(this);

        // Success reuses mOrderNumber from the latest doWxPay; failure clears mWxOrderInfo so
        // onResume will not treat the return as a payment.
        WeiChatManager.setOnWeiChatPayCallback(new WeiChatManager.OnWeiChatPayCallback() {
            @Override
            public void onPaySuccess() {
                handlePaySuccess(mOrderNumber);
            }

            @Override
            public void onPayFailed() {
                mWxOrderInfo = "";
            }
        });
    }

    private void initView() {
        btn_time_1 = (TextView) findViewById(R.id.btn_time_1);
        btn_time_2 = (TextView) findViewById(R.id.btn_time_2);
        btn_time_3 = (TextView) findViewById(R.id.btn_time_3);
        btn_time_4 = (TextView) findViewById(R.id.btn_time_4);
        btn_back = findViewById(R.id.backButton);
        btn_pay = (TextView) findViewById(R.id.btn_pay);
        btn_pay_old = (TextView) findViewById(R.id.btn_pay_old);
        ll_pay = (View) findViewById(R.id.ll_pay);
        loadingView = (ScannerLoadingView) findViewById(R.id.loadingView);
    }

    private void showPayDialog() {
        // With WeChat Pay disabled there is nothing to choose, so Alipay starts directly.
        if (!APIUtils.isWeichatPayEnable()) {
            doAliPay(orderPrice, description);
            return;
        }
        // Prevents a second show while the dialog is already on screen.
        if (payDialog != null && payDialog.isShowing()) {
            return;
        }
        // Built once and reused. Its listener reads orderPrice and description when clicked, so a
        // plan picked after the dialog was created still applies.
        if (payDialog == null) {
            payDialog = new PayDialog(this);
            payDialog.setBtnClickLstener(new PayDialog.OnClickListener() {
                @Override
                public void onSelectAlipay() {
                    doAliPay(orderPrice, description);
                }

                @Override
                public void onSelectWxpay() {
                    doWxPay(orderPrice, description);
                }
            });
        }
        payDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Zeroing leftTime and removing the runnable stops any further tick from touching views
        // after destruction.
        leftTime = 0;
        handler.removeCallbacks(update_thread);
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Each plan case updates the price label, the price and description fields, and highlights
        // only the chosen option.
        switch (v.getId()) {
            case R.id.ll_price_forever:
                btn_pay.setText("￥" + OrderGoods.PRICE_FOREVER);
                btn_pay_old.setText("（已减20元）");
                orderPrice = String.valueOf(OrderGoods.PRICE_FOREVER);
                description = OrderGoods.PRICE_FOREVER_DESCRIPTION;

                findViewById(R.id.ll_price_forever).setBackgroundResource(R.drawable.bg_price_selected);
                findViewById(R.id.ll_price_12_month).setBackgroundResource(R.drawable.bg_price_unselected);
                findViewById(R.id.ll_price_3_month).setBackgroundResource(R.drawable.bg_price_unselected);
                break;
            case R.id.ll_price_12_month:
                btn_pay.setText("￥" + OrderGoods.PRICE_12_MONTHS);
                btn_pay_old.setText("（已减20元）");
                orderPrice = String.valueOf(OrderGoods.PRICE_12_MONTHS);
                description = OrderGoods.PRICE_12_MONTHS_DESCRIPTION;

                findViewById(R.id.ll_price_forever).setBackgroundResource(R.drawable.bg_price_unselected);
                findViewById(R.id.ll_price_12_month).setBackgroundResource(R.drawable.bg_price_selected);
                findViewById(R.id.ll_price_3_month).setBackgroundResource(R.drawable.bg_price_unselected);
                break;
            case R.id.ll_price_3_month:
                btn_pay.setText("￥" + OrderGoods.PRICE_3_MONTHS);
                btn_pay_old.setText("（已减20元）");
                orderPrice = String.valueOf(OrderGoods.PRICE_3_MONTHS);
                description = OrderGoods.PRICE_3_MONTHS_DESCRIPTION;

                findViewById(R.id.ll_price_forever).setBackgroundResource(R.drawable.bg_price_unselected);
                findViewById(R.id.ll_price_12_month).setBackgroundResource(R.drawable.bg_price_unselected);
                findViewById(R.id.ll_price_3_month).setBackgroundResource(R.drawable.bg_price_selected);
                break;
            case R.id.ll_pay:
                showPayDialog();
                break;
            case R.id.backButton:
                finish();
                break;
        }
    }

    private void regToWx() {
        req = new PayReq();
        api = WXAPIFactory.createWXAPI(this, null);
        // The result of registerApp is only logged, and payment continues regardless.
        Log.e("PayActivity", "regToWx: " + api.registerApp("YOUR_WX_APP_ID"));

        //微信刷新时重新将该app注册到微信
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registers again with the same app ID whenever WeChat sends its refresh
                // broadcast.
                api.registerApp("YOUR_WX_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void doWxPay(String orderPrice, String description) {
        // Set before the request so that onResume and handlePaySuccess can see which channel is in
        // use.
        payTypeName = "微信";
        //format为yyyyMMdd_HH_mm_ss，如"20180929_10_43_26"。其中，年=yyyy，月=MM、日=dd、小时=HH、分钟=mm、秒=ss
        mOrderNumber = OrderGoods.createOrderNumber(PayActivity.this, orderPrice);
        loadingView.show("检查支付环境中...");
        // Success here only means WeChat order data came back, not that money moved; the data is
        // kept for onResume and then sent to WeChat.
        PayUtils.payOrderByWxPay(mOrderNumber, loadingView, this, orderPrice, description, new PayUtils.PayCallBack() {
            /**
             * 支付成功回调
             */
            @Override
            public void onPaySuccess(String orderNumber, String orderInfo) {
                mWxOrderInfo = orderInfo;
                intentToWxPay(orderInfo);
            }

            /**
             * 支付失败回调
             */
            @Override
            public void onPayFailed() {
                Toast.makeText(PayActivity.this, "支付失败，请重试!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void intentToWxPay(String orderInfo) {
        try {
            JSONObject json = new JSONObject(orderInfo);

            // A missing key yields null through optString(key, null), and the null is copied into
            // the request as is.
            String packageValue = json.optString("package", null);
            String appId = json.optString("appid", null);
            String sign = json.optString("sign", null);
            String partnerId = json.optString("partnerid", null);
            String prepayId = json.optString("prepayid", null);
            String nonceStr = json.optString("noncestr", null);
            String timeStamp = json.optString("timestamp", null);

            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            req.packageValue = packageValue;
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = sign;
            // Opens WeChat; the outcome returns through WeiChatManager's callback or the later
            // onResume check.
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doAliPay(String orderPrice, String description) {
        payTypeName = "支付宝";

        mOrderNumber = OrderGoods.createOrderNumber(PayActivity.this, orderPrice);
        loadingView.show("检查支付环境中...");

        PayUtils.payOrderByAliPay(mOrderNumber, loadingView, this, orderPrice, description, new PayUtils.PayCallBack() {
            /**
             * 支付成功回调
             */
            @Override
            public void onPaySuccess(String orderNumber, String orderInfo) {
                // Alipay's callback passes back the order number, which is used directly instead
                // of mOrderNumber.
                handlePaySuccess(orderNumber);
            }

            /**
             * 支付失败回调
             */
            @Override
            public void onPayFailed() {
                Toast.makeText(PayActivity.this, "支付失败，请重试!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 支付成功后，更新本地和服务器端数据，并关闭支付界面
     *
     * @param orderNumber
     */
    private void handlePaySuccess(final String orderNumber) {
        // Setting VIP first makes a later onResume check fail, so this handler does not run again
        // from there.
        APIUtils.setUserPayedOnThisRunningTime(true);
        APIUtils.setIsVIP(true);// 更新状态
        Toast.makeText(this, "支付成功!", Toast.LENGTH_SHORT).show();
        // 保存支付信息到本地
        long overdueTime = System.currentTimeMillis() / 1000;
        long oneDaySeconds = 24 * 3600;
        int orderType = 1;
        final PayOrder payOrder = new PayOrder();
        // Forever adds 49×365 days, which is 1,545,264,000 s; twelve months adds 365 days,
        // 31,536,000 s; three months adds 92 days, 7,948,800 s. If no constant matches, orderType
        // stays 1 and the expiry stays now.
        if (description == OrderGoods.PRICE_FOREVER_DESCRIPTION) {
            orderType = 1;
            overdueTime += oneDaySeconds * 365 * 49;
        } else if (description == OrderGoods.PRICE_12_MONTHS_DESCRIPTION) {
            overdueTime += oneDaySeconds * 365;
            orderType = 2;
        } else if (description == OrderGoods.PRICE_3_MONTHS_DESCRIPTION) {
            overdueTime += oneDaySeconds * 92;
            orderType = 3;
        }
        // Stored locally before the upload starts, whatever its result.
        APIUtils.saveOrderInfoToLocal(PayActivity.this, String.valueOf(overdueTime), String.valueOf(orderType));
        // ... 上传支付数据到服务器
        payOrder.setPayType(payTypeName + "_" + RomUtils.getDeviceBrandName());
        payOrder.setOverduTimestamp(String.valueOf(overdueTime));
        payOrder.setOrderType(String.valueOf(orderType));
        payOrder.setDeviceID(DeviceIDUtil.getUniqueDeviceID(PayActivity.this));
        payOrder.setOrderPrice(orderPrice);
        payOrder.setOrderNumber(orderNumber);
        // The save completes asynchronously and reports through done with a BmobException that is
        // null on success.
        payOrder.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                if (e == null) {
                    // The object ID is stored in preferences only when the save succeeded.
                    SharedPreferencesUtil.putString(PayActivity.this, "LOCAL_SP_VIP_ORDER_OBJECTID", payOrder.getObjectId());
                }
                // The account step runs whether or not the save succeeded, using the application
                // context because the activity may already be finished.
                if (!APIUtils.isLogin(getApplicationContext())) {
                    APIUtils.registerAccountByDeviceId(getApplicationContext(), payOrder.getDeviceID(), payOrder.getObjectId());
                } else {
                    APIUtils.updateUserOrderId(getApplicationContext(), payOrder.getObjectId());
                }
            }
        });
        // Called right after the save starts, without waiting for it to finish.
        finish();//结束支付界面
    }

}
