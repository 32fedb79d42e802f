/*
 * Tracks the user's paid state, trial window and login identity by combining local storage (shared
 * preferences plus a hidden file managed by VIPUtils) with Bmob objects (PayUser, PayOrder,
 * UserByDeviceID, OrderPayControl). The static flags are process-wide state: asynchronous Bmob
 * callbacks change them, and the synchronous getters read them, so a getter only reflects
 * callbacks that have already run. VIP info is kept as a "overdueSeconds_orderType" string, where
 * order type "1" means permanent. saveOrderInfoToLocal and checkIsVIPUser write it, and
 * checkIsVIPUser and getVipOverdueTime read it back. Login, registration and profile updates store
 * the server objectId and user name in preferences, and isLogin only checks that the stored id is
 * non-empty.
 */
package com.melmeno.scannerpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.data.bmob.OrderPayControl;
import com.melmeno.scannerpro.data.bmob.PayOrder;
import com.melmeno.scannerpro.data.bmob.PayUser;
import com.melmeno.scannerpro.data.bmob.UserByDeviceID;
import com.melmeno.scannerpro.pay.PayActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class APIUtils {
    /**
     * Public and mutable. checkPayAble replaces it with the server's getCustomerQQ value when that
     * value is non-empty, so readers see this default until that callback has run.
     */
    public static String QQNumber = "123456789";

    private static final String TAG = "APIUtils";

    /**
     * 后台是否允许微信支付
     */
    private static boolean isWeichatPayEnable = true;

    /**
     * Stays true until checkPayAble receives a control object. After that it is true only when the
     * server field equals "1". An offline call or a failed request leaves the previous value in
     * place.
     */
    public static boolean isWeichatPayEnable() {
        return isWeichatPayEnable;
    }

    /**
     * Only changed through setRegisterResult; no method in this class sets it on its own.
     */
    private static boolean isRegisterSuccess = false;

    public static void setRegisterResult(boolean result){
        isRegisterSuccess = result;
    }

    public static boolean isRegisterSuccess() {
        return isRegisterSuccess;
    }

    /**
     * Read only in checkIsVIPUser's server branch. When true, a lookup that finds no order for the
     * device returns early instead of clearing isVIP and both local copies.
     */
    private static boolean userPayedOnThisRunningTime = false;

    public static void setUserPayedOnThisRunningTime(boolean userPayedOnThisRunningTime) {
        APIUtils.userPayedOnThisRunningTime = userPayedOnThisRunningTime;
    }

    /**
     * Writes the same "time_type" string to preferences and to the hidden file, so either copy can
     * restore the other in checkIsVIPUser. For example, time "1700000000" and type "0" give
     * "1700000000_0". time must be in seconds, because getVipOverdueTime multiplies it by 1000.
     * Neither part may contain "_", because readers split on it and take indexes 0 and 1. isVIP is
     * not updated here; login calls checkIsVIPUser right after this.
     */
    public static void saveOrderInfoToLocal(Context context, String time, String type) {

        StringBuilder sb = new StringBuilder();
        sb.append(time).append("_").append(type);
        SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", sb.toString());
        VIPUtils.saveOverdueTimeToHiddenFile(sb.toString());
    }

    // 判断用户是否已经登陆
    public static boolean isLogin(Context context) {
        // Purely local: any non-empty stored objectId counts as logged in, and the server is not
        // asked whether that user still exists.
        String userId = getUserIdFromSharedPredernce(context);
        if (TextUtils.isEmpty(userId)) {
            return false;
        } else {
            return true;
        }
    }

    public static String getUserNameFromSharedPredernce(Context context) {
        return SharedPreferencesUtil.getString(context, "LOGIN_STRING_USER_NAME", "");
    }

    /**
     * Returns "" when nothing is stored. That empty value is what isLogin treats as logged out.
     */
    public static String getUserIdFromSharedPredernce(Context context) {
        return SharedPreferencesUtil.getString(context, "LOGIN_STRING_USER_OBJECT_ID", "");
    }

    public static void setUserIdToSharedPredernce(Context context, String objectId) {
        SharedPreferencesUtil.putString(context, "LOGIN_STRING_USER_OBJECT_ID", objectId);
    }

    public static void setUserNameToSharedPredernce(Context context, String userNmame) {
        SharedPreferencesUtil.putString(context, "LOGIN_STRING_USER_NAME", userNmame);
    }

    /**
     * 是否永久免费
     */
    private static boolean isFreeAlways = false;

    /**
     * Starts false and is only ever set to true, by checkPayAble, so once set it holds for the
     * rest of the process.
     */
    public static boolean isFreeAlways() {
        return isFreeAlways;
    }

    /**
     * VIP 用户的标识
     */
    private static boolean isVIP = false;

    // 永久免费标识或VIP用户标识 任一为true 即为 VIP用户
    public static boolean isIsVIP() {
        // A permanent-free flag from the server overrides the per-user isVIP result.
        if (isFreeAlways) {
            return true;
        }
        return isVIP;
    }

    /**
     * 检查是否能进行支付,以及获取QQ,微信支付是否能够进行
     */
    public static void checkPayAble(Context context) {
        // When offline, it returns without any request, and every flag keeps its current value.
        boolean isConnected = NetUtils.isNetworkAvailable(context);
        if (!isConnected) {
            return;
        }

        BmobQuery<OrderPayControl> query = new BmobQuery<>();
        // Fetches one control object by a fixed objectId. The three flags below are updated only
        // when this fetch succeeds and returns an object.
        query.getObject("gVF14447", new QueryListener<OrderPayControl>() {
            @Override
            public void done(OrderPayControl orderPayControl, BmobException e) {
                if (e != null) {
                    Log.i("APIUtil", "checkPayAble bmob 请求接口失败" + e.getMessage() + "," + e.getErrorCode());
                } else {
                    if (orderPayControl != null) {

                        Log.i("APIUtil", "checkPayAble bmob 请求接口成功");

                        String isEnableWeiChatPay = orderPayControl.getIsWiechatEnable();
                        // Any value other than "1", including null, turns the flag off.
                        if ("1".equals(isEnableWeiChatPay)) {
                            isWeichatPayEnable = true;
                        } else {
                            isWeichatPayEnable = false;
                        }

                        String isVip = orderPayControl.getIsVipAlways();
                        // Only ever sets the flag; a later "0" from the server does not clear an
                        // earlier true.
                        if ("1".equals(isVip)) {
                            isFreeAlways = true;
                        }

                        // This local shadows the static field, which is why the assignment below
                        // has to qualify it with APIUtils.
                        String QQNumber = orderPayControl.getCustomerQQ();
                        if(!TextUtils.isEmpty(QQNumber)){
                            APIUtils.QQNumber = QQNumber;
                        }
                    }
                }
            }
        });
    }

    /**
     * The first call stores now + 172800 seconds as the trial end; later calls only compare
     * against it. For example, a first call at second 1000 stores "173800". A call at 173799
     * returns true, and a call at 173800 returns false because the test is strict. Clearing
     * preferences starts a new trial. A stored value that is not numeric makes Long.valueOf throw
     * NumberFormatException.
     */
    public static boolean isFreeVersion(Context context) {
        boolean isFreeVersion = true;
        long currentSystemtime = System.currentTimeMillis() / 1000;

        String overdueTimeStamp = SharedPreferencesUtil.getString(context, "LOCAL_SP_OVERDU_TIME_STAMP", "");

        if (TextUtils.isEmpty(overdueTimeStamp)) {
            // 试用期为 172800 秒（2天）
            overdueTimeStamp = String.valueOf(currentSystemtime + 172800);
            SharedPreferencesUtil.putString(context, "LOCAL_SP_OVERDU_TIME_STAMP", overdueTimeStamp);
            Log.d(TAG, "isFreeVersion()；写入到试用期过期时间  当前时间戳（秒）：" + currentSystemtime + " 过期时间戳（秒）：" + overdueTimeStamp);
        } else {
            Log.d(TAG, "isFreeVersion()；读取到试用期过期时间  当前时间戳（秒）：" + currentSystemtime + " 过期时间戳（秒）：" + overdueTimeStamp);
        }

        long overdueTimeStamp_L = Long.valueOf(overdueTimeStamp);
        isFreeVersion = currentSystemtime < overdueTimeStamp_L;

        return isFreeVersion;
    }

    /**
     * Unlike the Context overload, this compares against a fixed epoch-seconds cutoff shared by
     * all installs and stores nothing. It is the overload checkIsUserTotalTimesEnable uses.
     */
    public static boolean isFreeVersion() {
        long currentSystemtime = System.currentTimeMillis() / 1000;
        long overdueTimeStamp = 1654099199;
        boolean isFreeVersion = currentSystemtime < overdueTimeStamp;

        return isFreeVersion;
    }

    /**
     * Counts uses in preferences and allows five before asking for payment. Calls that see 0 to 4
     * return true and store 1 to 5. The sixth call sees 5 > 4, stores 6, opens PayActivity and
     * returns false. The counter keeps growing on every later call. It is not touched on the
     * free-version or VIP paths, which return before reading it.
     */
    public static boolean checkIsUserTotalTimesEnable(Activity context) {

        // 如果是免费版本，返回true
        if (isFreeVersion()) {
            return true;
        }

        if (APIUtils.isIsVIP()) {
            return true;
        }

        // 1. 获取当前保存的总次数
        int savedTimes = SharedPreferencesUtil.getInt(context, "TOTAL_SAVE_TIMES", 0);
        // 2. 如果保存的次数大于4 表示次数用完了，需要充值
        if (savedTimes > 4) {
            // 3. 次数+1 保存，并跳转到购买页
            savedTimes++;
            SharedPreferencesUtil.putInt(context, "TOTAL_SAVE_TIMES", savedTimes);

            APIUtils.toBuyVip(context);
            return false;
        } else {
            // 4. 如果次数不大于4 ，直接+1 ，保存
            savedTimes++;
            SharedPreferencesUtil.putInt(context, "TOTAL_SAVE_TIMES", savedTimes);
            return true;
        }
    }

    /**
     * The value only lasts until the next checkIsVIPUser run recomputes it from local or server
     * data.
     */
    public static void setIsVIP(boolean isVIP) {
        APIUtils.isVIP = isVIP;
    }

    /**
     * Takes an Activity so startActivity can run without FLAG_ACTIVITY_NEW_TASK, which a
     * non-Activity Context would require.
     */
    public static void toBuyVip(Activity context) {
        Intent intent = new Intent(context, PayActivity.class);
        context.startActivity(intent);
    }

    // 注册新的用户
    public static void registerAccountByWeichat(final Context context, String userName) {

        // Creates a server user with only a name. The callback writes the name and objectId to
        // preferences without looking at e, and the objectId is read from the saved object only
        // after save reports back.
        final PayUser payUser = new PayUser();
        payUser.setUserName(userName);

        payUser.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                Log.i("APIUtils", "registerAccountByDeviceId s：" + s + " userId = " + payUser.getObjectId());

                APIUtils.setUserNameToSharedPredernce(context, payUser.getUserName());
                APIUtils.setUserIdToSharedPredernce(context, payUser.getObjectId());

            }
        });
    }

    // 以设备ID为用户名 注册新的用户
    public static void registerAccountByDeviceId(final Context context, String deviceId, String orderId) {

        // Links the new user to orderId through the payOrderObjectId field. Preferences change
        // only when the save succeeds, so on failure the previous local identity stays.
        final PayUser payUser = new PayUser();
        payUser.setUserName(deviceId);
        payUser.setPayOrderObjectId(orderId);

        payUser.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                if (e == null) {
                    APIUtils.setUserNameToSharedPredernce(context, payUser.getUserName());
                    APIUtils.setUserIdToSharedPredernce(context, payUser.getObjectId());
                }
            }
        });
    }

    /**
     * Returns at most the first PayOrder whose deviceID matches, or null when none match. On a
     * query error the listener is not called at all, so a caller waiting on it gets no answer.
     * There is no connectivity check here, unlike getBmobDeviceInfo.
     */
    public static void getBmobOrderInfoByDeviceID(final String deviceId, final Context context, final OnGetUserOrderInfoListener listener) {

        BmobQuery<PayOrder> query = new BmobQuery<>();

        query.addWhereEqualTo("deviceID", deviceId);
        query.setLimit(1);
        query.findObjects(new FindListener<PayOrder>() {
            @Override
            public void done(List<PayOrder> object, BmobException e) {
                if (e != null) {
                    Log.i("APIUtils", "getBmobOrderInfoByDeviceID error：" + e.getMessage() + "," + e.getErrorCode());
                } else {

                    if (listener != null) {

                        if (object != null && !object.isEmpty()) {
                            listener.onGetUserOrderInfo(object.get(0));
                        } else {
                            listener.onGetUserOrderInfo(null);
                        }
                    }

                }
            }
        });
    }


    /**
     * Looks for a PayUser whose userName and userPassword both match exactly. On a match it stores
     * that identity locally, then loads the linked order if there is one. loginSuccess is called
     * only after the order handling has finished.
     */
    public static void login(final Context context, String userName, String userPassword, final loginCallback loginCallback) {
        BmobQuery<PayUser> query = new BmobQuery<>();

        query.addWhereEqualTo("userName", userName);
        query.addWhereEqualTo("userPassword", userPassword);
        query.setLimit(1);
        query.findObjects(new FindListener<PayUser>() {
            @Override
            public void done(final List<PayUser> object, BmobException e) {
                if (e != null) {
                    Log.i("APIUtils", "getBmobDeviceInfo error：" + e.getMessage() + "," + e.getErrorCode());
                    if (loginCallback != null) {
                        loginCallback.loginFailed();
                    }
                } else {

                    // The whole result branch sits inside this check, so with a null callback a
                    // successful match stores nothing locally.
                    if (loginCallback != null) {
                        if (object != null && !object.isEmpty()) {

                            PayUser payUser = object.get(0);
                            setUserNameToSharedPredernce(context, payUser.getUserName());
                            setUserIdToSharedPredernce(context, payUser.getObjectId());

                            BmobQuery<PayOrder> payOrderQuery = new BmobQuery<>();
                            final String payOrderID = payUser.getPayOrderObjectId();
                            if (!TextUtils.isEmpty(payOrderID)) {
                                // Both save and VIP check run before loginSuccess.
                                // saveOrderInfoToLocal has just written both local copies, so
                                // checkIsVIPUser takes its local branch and sets isVIP
                                // synchronously before the callback fires. If this fetch fails,
                                // the login still succeeds, just without order data.
                                payOrderQuery.getObject(payOrderID, new QueryListener<PayOrder>() {
                                    @Override
                                    public void done(PayOrder payOrder, BmobException e) {
                                        if (e == null) {

                                            String overdueTime = String.valueOf(payOrder.getOverduTimestamp());
                                            String orderType = String.valueOf(payOrder.getOrderType());

                                            saveOrderInfoToLocal(context, overdueTime, orderType);
                                            APIUtils.checkIsVIPUser(context);
                                        }

                                        if (loginCallback != null) {
                                            // Reads from the outer result list, which is why that
                                            // parameter is final.
                                            loginCallback.loginSuccess(object.get(0));
                                        }
                                    }
                                });
                            } else {
                                if (loginCallback != null) {
                                    loginCallback.loginSuccess(object.get(0));
                                }
                            }


                        } else {
                            if (loginCallback != null) {
                                loginCallback.loginFailed();
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * On success it stores the new identity and hands back the saved object. On failure only
     * registerFailed runs, and preferences are left as they were. When registerCallback is
     * non-null, exactly one of its two methods runs per call.
     */
    public static void register(final Context context, String userName, String passWord, final RegisterCallback registerCallback) {

        final PayUser payUser = new PayUser();
        payUser.setUserName(userName);
        payUser.setUserPassword(passWord);

        payUser.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                if (e == null) {
                    setUserNameToSharedPredernce(context, payUser.getUserName());
                    setUserIdToSharedPredernce(context, payUser.getObjectId());
                    if (registerCallback != null) {
                        registerCallback.registerSuccess(payUser);
                    }
                } else {
                    if (registerCallback != null) {
                        registerCallback.registerFailed();
                    }
                }
            }
        });
    }

    public static void getBmobDeviceInfo(final String deviceId, Context context, final OnGetUserDeviceListener listener) {

        // When offline it returns silently, and the listener is never called.
        boolean isConnected = NetUtils.isNetworkAvailable(context);

        if (!isConnected) {
            return;
        }

        BmobQuery<UserByDeviceID> query = new BmobQuery<>();

        query.addWhereEqualTo("deviceID", deviceId);
        query.setLimit(1);
        query.findObjects(new FindListener<UserByDeviceID>() {
            @Override
            public void done(List<UserByDeviceID> object, BmobException e) {
                if (e != null) {
                    Log.i("APIUtils", "getBmobDeviceInfo error：" + e.getMessage() + "," + e.getErrorCode());
                } else {

                    if (listener != null) {

                        // The listener gets the first match or null. On an error or when offline
                        // it is not called at all.
                        if (object != null && !object.isEmpty()) {
                            listener.onGetUserDevice(object.get(0));
                        } else {
                            listener.onGetUserDevice(null);
                        }
                    }

                }
            }
        });
    }

    /**
     * Receives the first matching PayOrder, or null when the device has none. It is not called
     * when the query fails.
     */
    public interface OnGetUserOrderInfoListener {
        void onGetUserOrderInfo(PayOrder userByDeviceID);
    }

    /**
     * Not called when the device is offline or the query fails.
     */
    public interface OnGetUserDeviceListener {
        void onGetUserDevice(UserByDeviceID userByDeviceID);
    }

    /**
     * Each call creates a new record with a use count of 1; nothing here checks for an existing
     * record for the device. The brand string joins brand, SDK level and model, so brand "X", SDK
     * 30 and model "Y" give "X_API=30_型号=Y".
     */
    public static void saveDeviceInfoToServer(String deviceId, final String nowTime, final String countyName) {

        UserByDeviceID saveContent = new UserByDeviceID();
        saveContent.setCountry(countyName);
        saveContent.setBrand(RomUtils.getDeviceBrandName() + "_API=" + Build.VERSION.SDK_INT + "_" + "型号=" + RomUtils.getSystemModel());
        saveContent.setAppUseTimes(1);
        saveContent.setDeviceID(deviceId);
        saveContent.setLastUseTime(nowTime);
        saveContent.setAppStoreName(AppUtils.getAppStoreName());
        saveContent.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                if (e == null) {
                    Log.d(TAG, "save uniqueDeviceID success");
                } else {
                    Log.d(TAG, "save uniqueDeviceID failed! error = " + e.toString() + " errorcode = " + e.getErrorCode());
                }
            }
        });
    }

    /**
     * The count is incremented from the value in uniqueId as it was fetched, so 4 becomes 5.
     * uniqueId must carry the objectId from an earlier query for update to find the record.
     */
    public static void updateDeviceInfoToServer(UserByDeviceID uniqueId, String deviceID, String nowTime) {
        int appUsedTimes = uniqueId.getAppUseTimes();
        appUsedTimes++;
        uniqueId.setAppUseTimes(appUsedTimes);
        uniqueId.setLastUseTime(nowTime);
        uniqueId.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    Log.d(TAG, "update uniqueDeviceID info success");
                } else {
                    Log.d(TAG, "update uniqueDeviceID info failed! error = " + e.toString() + " errorcode = " + e.getErrorCode());
                }
            }
        });
    }


    /**
     * With a null order it looks up the device's first order and deletes that. Otherwise it
     * deletes the given object directly. Both delete results are ignored. Once the record is gone,
     * later getBmobOrderInfoByDeviceID calls get null.
     */
    public static void clearVipInfo(PayOrder userObject, Context context, String deviceID) {
        if (userObject == null) {
            getBmobOrderInfoByDeviceID(deviceID, context, new OnGetUserOrderInfoListener() {
                @Override
                public void onGetUserOrderInfo(PayOrder userByDeviceID) {
                    if (userByDeviceID != null) {
                        userByDeviceID.delete(new UpdateListener() {
                            @Override
                            public void done(BmobException e) {

                            }
                        });
                    }
                }
            });
        } else {
            if (userObject != null) {
                userObject.delete(new UpdateListener() {
                    @Override
                    public void done(BmobException e) {

                    }
                });
            }
        }
    }

    /**
     * Prefers the hidden file over preferences, which is the reverse of checkIsVIPUser. The result
     * depends only on the stored string, not on whether the date has passed. Type "1" gives "永久".
     * For any other type, the seconds are multiplied by 1000 and formatted with the device locale,
     * so "1700000000_0" is shown as a 年/月/日 date ending in 到期.
     */
    public static String getVipOverdueTime(Context context) {
        String info = "";

        String fileInfo_T = VIPUtils.readOverdueTimeFromHiddenFile();

        String spInfo = SharedPreferencesUtil.getString(context, "LOCAL_SP_VIP_INFO", "");

        if (!TextUtils.isEmpty(fileInfo_T)) {
            info = fileInfo_T;
        } else {
            if (!TextUtils.isEmpty(spInfo)) {
                info = spInfo;
            } else {
                info = "";
            }
        }

        if (!TextUtils.isEmpty(info)) {
            String[] info_array = info.split("_");
            long overdueTime = Long.valueOf(info_array[0]) * 1000;
            String isPermanent = info_array[1];
            if (isPermanent.equals("1")) {
                return "永久";
            } else {
                Date date = new Date(overdueTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日到期", Locale.getDefault());
                String soverdueTime = sdf.format(date);
                return soverdueTime;
            }
        } else {
            return "";
        }
    }

    /**
     * First reconciles the two local copies. If preferences are empty but the file has data, the
     * file is copied into preferences. If preferences have data, that copy wins, and the file is
     * rebuilt when it is missing. Only when both are empty does it ask the server. Both the local
     * path and the server path set isVIP and rewrite or clear both copies, so later calls usually
     * stay on the local path.
     */
    public static void checkIsVIPUser(final Context context) {

        final String deviceID = DeviceIDUtil.getUniqueDeviceID(context);

        final String info_T = VIPUtils.readOverdueTimeFromHiddenFile();
        String info = info_T;

        final String spInfo = SharedPreferencesUtil.getString(context, "LOCAL_SP_VIP_INFO", "");

        // Because of this branch, info keeps info_T when only the file has data, and becomes empty
        // only when both copies are empty.
        if (TextUtils.isEmpty(spInfo)) {
            // 1. 文件中存在数据,同步过来
            if (!TextUtils.isEmpty(info_T)) {
                SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", info_T);
            } else {
                // 都为空
                info = spInfo;
            }
        } else {
            if (TextUtils.isEmpty(info_T)) {
                VIPUtils.saveOverdueTimeToHiddenFile(spInfo);
            }

            info = spInfo;
        }

        if (!TextUtils.isEmpty(info)) {
            String[] info_array = info.split("_");
            long currentTime = System.currentTimeMillis();
            currentTime = currentTime / 1000;
            // Both times are in seconds. currentTime was divided by 1000 above, to match the
            // stored overdue value.
            long overdueTime = Long.valueOf(info_array[0]);
            String isPermanent = info_array[1];
            Log.d(TAG, "当前系统时间：" + currentTime + " 过期时间：" + overdueTime);

            if (isPermanent.equals("1")) {
                isVIP = true;
            } else {
                // Example: overdue 100 and now 200 means expired. The server order is deleted
                // asynchronously and both local copies are wiped, so the next call falls through
                // to the server branch, finds no order and keeps isVIP false.
                if (overdueTime < currentTime) {
                    isVIP = false;
                    clearVipInfo(null, context, deviceID);
                    SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", "");
                    VIPUtils.removeOverdueTimeToHiddenFile();
                } else {
                    isVIP = true;
                }
            }
        } else {

            // 3. 都为空，从服务器查询订单
            getBmobOrderInfoByDeviceID(deviceID, context, new OnGetUserOrderInfoListener() {
                @Override
                public void onGetUserOrderInfo(PayOrder userByDeviceID) {
                    if (userByDeviceID != null) {

                        // The timestamp is parsed before the order type is checked, so a
                        // non-numeric value throws even for permanent orders.
                        long overduTime = Long.valueOf(userByDeviceID.getOverduTimestamp());
                        long currentTime = System.currentTimeMillis() / 1000;

                        // Permanent orders are stored locally whatever their timestamp, because
                        // the local branch skips the time check for type "1".
                        if (userByDeviceID.getOrderType().equals("1")) {

                            isVIP = true;

                            StringBuilder sb = new StringBuilder();
                            sb.append(overduTime)
                                    .append("_")
                                    .append(userByDeviceID.getOrderType());

                            SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", sb.toString());
                            VIPUtils.saveOverdueTimeToHiddenFile(sb.toString());
                        } else {
                            // Uses the same strict comparison as the local branch: an order whose
                            // time equals the current second still counts as valid.
                            if (overduTime < currentTime) {
                                isVIP = false;
                                clearVipInfo(userByDeviceID, context, deviceID);
                                SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", "");
                                VIPUtils.removeOverdueTimeToHiddenFile();
                            } else {
                                isVIP = true;

                                StringBuilder sb = new StringBuilder();
                                sb.append(overduTime)
                                        .append("_")
                                        .append(userByDeviceID.getOrderType());

                                SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", sb.toString());
                                VIPUtils.saveOverdueTimeToHiddenFile(sb.toString());

                            }
                        }

                    } else {
                        // Keeps a VIP state set earlier in this process when the server returns no
                        // order for the device.
                        if (userPayedOnThisRunningTime) {
                            return;
                        }
                        isVIP = false;
                        SharedPreferencesUtil.putString(context, "LOCAL_SP_VIP_INFO", "");
                        VIPUtils.removeOverdueTimeToHiddenFile();
                    }
                }
            });
        }
    }

    /**
     * When loginCallback is non-null, login calls exactly one of these per attempt: loginFailed on
     * a query error or no match, and loginSuccess otherwise.
     */
    public interface loginCallback {
        void loginSuccess(PayUser payUser);

        void loginFailed();
    }

    public interface RegisterCallback {
        void registerSuccess(PayUser payUser);

        void registerFailed();
    }

    /**
     * Fetches the stored user id first. When that user exists, a fresh PayUser with only the order
     * id set updates it by id. Any query error, not just a missing user, leads to creating a new
     * PayUser that holds only the order id. When that save succeeds, its name and objectId replace
     * the locally stored identity.
     */
    public static void updateUserOrderId(final Context context, final String orderId) {
        String userId = APIUtils.getUserIdFromSharedPredernce(context);
        BmobQuery<PayUser> query = new BmobQuery<>();
        query.getObject(userId, new QueryListener<PayUser>() {
            @Override
            public void done(PayUser payUser, BmobException e) {
                if (e == null) {
                    String userId = APIUtils.getUserIdFromSharedPredernce(context);
                    PayUser payUser2 = new PayUser();
                    payUser2.setPayOrderObjectId(orderId);
                    payUser2.update(userId, new UpdateListener() {
                        @Override
                        public void done(BmobException e) {

                        }
                    });

                } else {
                    final PayUser payUser2 = new PayUser();
                    payUser2.setPayOrderObjectId(orderId);
                    payUser2.save(new SaveListener<String>() {
                        @Override
                        public void done(String s, BmobException e) {
                            if (e == null) {
                                Log.d(TAG, "create new userinfo by updateUserName success");
                                APIUtils.setUserNameToSharedPredernce(context, payUser2.getUserName());
                                APIUtils.setUserIdToSharedPredernce(context, payUser2.getObjectId());
                            } else {

                                Log.d(TAG, "create new userinfo by updateUserName failed! error = "
                                        + e.toString() + " errorcode = " + e.getErrorCode());
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * 更新用户名，服务器上不存在该用户时新建用户
     */
    public static void updateUserName(final Context context, String userName_New, final updateCallback callback) {

        // Fails early when not logged in, so the server is never queried with an empty objectId.
        if (!isLogin(context)) {
            if (callback != null) {
                callback.updateFailed();
            }
            return;
        }

        String userId = APIUtils.getUserIdFromSharedPredernce(context);
        BmobQuery<PayUser> query = new BmobQuery<>();
        query.getObject(userId, new QueryListener<PayUser>() {
            @Override
            public void done(PayUser payUser, BmobException e) {
                if (e == null) {
                    String userId = APIUtils.getUserIdFromSharedPredernce(context);
                    PayUser payUser2 = new PayUser();
                    // Only the name is set on this fresh object, and it updates the record by
                    // userId, so the fetched payUser is only used as a check that the user exists.
                    payUser2.setUserName(userName_New);
                    payUser2.update(userId, new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) {
                                if (callback != null) {
                                    callback.updateSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.updateFailed();
                                }
                            }
                        }
                    });

                } else if (e.getErrorCode() != 101) {
                    // 查询失败（如网络错误），不是服务器上不存在该用户：不新建用户
                    if (callback != null) {
                        callback.updateFailed();
                    }
                } else {
                    // Code 101 is handled as a missing user, which creates a new one. It carries
                    // the new name and the locally saved order objectId ("" when none), and on
                    // success the new objectId replaces the old stored one. With a non-null
                    // callback, every path through this method calls exactly one of updateSuccess
                    // or updateFailed.
                    final PayUser payUser2 = new PayUser();
                    payUser2.setUserName(userName_New);
                    payUser2.setPayOrderObjectId(SharedPreferencesUtil.getString(context, "LOCAL_SP_VIP_ORDER_OBJECTID", ""));
                    payUser2.save(new SaveListener<String>() {
                        @Override
                        public void done(String s, BmobException e) {
                            if (e == null) {
                                Log.d(TAG, "create new userinfo by updateUserName success");
                                APIUtils.setUserNameToSharedPredernce(context, payUser2.getUserName());
                                APIUtils.setUserIdToSharedPredernce(context, payUser2.getObjectId());
                                if (callback != null) {
                                    callback.updateSuccess();
                                }
                            } else {
                                Log.d(TAG, "create new userinfo by updateUserName failed! error = "
                                        + e.toString() + " errorcode = " + e.getErrorCode());
                                if (callback != null) {
                                    callback.updateFailed();
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * 更新密码，服务器上不存在该用户时以设备ID为用户名新建用户
     */
    public static void updateUserPassword(final Context context, String password_new, final updateCallback callback) {

        // Same guard as updateUserName: without a stored id there is nothing to query, so it fails
        // immediately.
        if (!isLogin(context)) {
            if (callback != null) {
                callback.updateFailed();
            }
            return;
        }

        String userId = APIUtils.getUserIdFromSharedPredernce(context);
        BmobQuery<PayUser> query = new BmobQuery<>();
        query.getObject(userId, new QueryListener<PayUser>() {
            @Override
            public void done(PayUser payUser, BmobException e) {
                if (e == null) {
                    String userId = APIUtils.getUserIdFromSharedPredernce(context);
                    PayUser payUser2 = new PayUser();

                    // Only the password is set, so the update by userId leaves the name and order
                    // link on the server as they are.
                    payUser2.setUserPassword(password_new);
                    payUser2.update(userId, new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) {
                                if (callback != null) {
                                    callback.updateSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.updateFailed();
                                }
                            }
                        }
                    });

                } else if (e.getErrorCode() != 101) {
                    // 查询失败（如网络错误），不是服务器上不存在该用户：不新建用户
                    if (callback != null) {
                        callback.updateFailed();
                    }
                } else {
                    final PayUser payUser2 = new PayUser();
                    // The replacement user takes the unique device ID as its name, because no name
                    // is passed in. The stored local name therefore becomes that device ID on
                    // success.
                    payUser2.setUserName(DeviceIDUtil.getUniqueDeviceID(context));
                    payUser2.setUserPassword(password_new);
                    payUser2.setPayOrderObjectId(SharedPreferencesUtil.getString(context, "LOCAL_SP_VIP_ORDER_OBJECTID", ""));
                    payUser2.save(new SaveListener<String>() {
                        @Override
                        public void done(String s, BmobException e) {
                            if (e == null) {
                                Log.d(TAG, "create new userinfo by updateUserPassword success");
                                APIUtils.setUserNameToSharedPredernce(context, payUser2.getUserName());
                                APIUtils.setUserIdToSharedPredernce(context, payUser2.getObjectId());
                                if (callback != null) {
                                    callback.updateSuccess();
                                }
                            } else {
                                Log.d(TAG, "create new userinfo by updateUserPassword failed! error = "
                                        + e.toString() + " errorcode = " + e.getErrorCode());
                                if (callback != null) {
                                    callback.updateFailed();
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * When the callback is non-null, updateUserName and updateUserPassword each end with exactly
     * one of these calls, including the early failure when not logged in.
     */
    public interface updateCallback {
        void updateSuccess();

        void updateFailed();
    }
}
