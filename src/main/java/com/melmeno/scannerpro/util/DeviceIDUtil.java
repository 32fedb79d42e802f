/*
 * Derives an uppercase MD5 device identifier from system IDs. On API 29 and above the identifier
 * hashes ANDROID_ID alone. Below that, it hashes the concatenation of getDeviceId(), ANDROID_ID
 * and the serial number. getDeviceId() falls back from IMEI to SIM serial to a random UUID stored
 * in SharedPreferences by getUUID(). Missing parts become the text "null", so a hash is always
 * produced.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * android不同版本设备唯一标识工具类
 */
public class DeviceIDUtil {

    /**
     * SDK 29 以下系统，使用 ID = MD5(DeviceId + Android_ID + SN)
     * SDK 29 及以上系统，使用 ID = MD5(Android_ID)
     */
    public static String getUniqueDeviceID(Context mContext) {
        String id;
        String androidId = Settings.Secure.getString(
                mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Substituting the literal "null" keeps the input non-null, so the ID is still stable on
        // devices without ANDROID_ID.
        if (androidId == null) {
            androidId = "null";
        }
        if (Build.VERSION.SDK_INT >= 29) {
            id = MD5Util.md5Encrypt32Upper(androidId);
        } else {
            id = MD5Util.md5Encrypt32Upper(getDeviceId(mContext) + androidId + getSerialNumber());
        }
        return id;
    }
    
    /**
     * 获取手机的序列号
     *
     * @return 手机序列号
     */
    public static String getSerialNumber() {
        String serialNumber = null;
        try {
            // Reads the "ro.serialno" property through reflection on SystemProperties.get(key,
            // default). When the property is unset, the empty default is returned, not null.
            Class<?> c = Class
                    .forName("android.os.SystemProperties");
            if (c != null) {
                Method get = c.getMethod("get", String.class, String.class);
                if (get != null) {
                    serialNumber = (String) get.invoke(c, "ro.serialno", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(serialNumber == null){
            serialNumber = "null";
        }

        return serialNumber;
    }

    // 依次使用IMEI、SIM卡序列号、本地UUID生成标识
    private static String getDeviceId(Context mContext) {
        String imei;
        StringBuilder deviceIdBuilder = new StringBuilder();
        // The result is "a", then a tag for the source used, then the value. For example, "aimei"
        // plus the IMEI is hashed, so identical values from different sources give different
        // hashes.
        deviceIdBuilder.append("a");
        try {
            TelephonyManager telecomManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telecomManager.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                deviceIdBuilder.append("imei");
                deviceIdBuilder.append(imei);
                return  MD5Util.md5Encrypt32Upper(deviceIdBuilder.toString());
            }
            imei = telecomManager.getSimSerialNumber();
            if (!TextUtils.isEmpty(imei)) {
                deviceIdBuilder.append("sn");
                deviceIdBuilder.append(imei);
                return  MD5Util.md5Encrypt32Upper(deviceIdBuilder.toString());
            }
            imei = getUUID(mContext);
            if (!TextUtils.isEmpty(imei)) {
                deviceIdBuilder.append("id");
                deviceIdBuilder.append(imei);
                return  MD5Util.md5Encrypt32Upper(deviceIdBuilder.toString());
            }
        } catch (Exception e) {
            // An exception, for example from a missing phone permission, skips straight to the
            // stored UUID.
            e.printStackTrace();
            deviceIdBuilder.append("id");
            deviceIdBuilder.append(getUUID(mContext));
        }
        return  MD5Util.md5Encrypt32Upper(deviceIdBuilder.toString());
    }

    public static String getUUID(Context mContext) {
        String uuid = null;
        // uuid 本地化储存名称
        final String PREFS_FILE = "uuid";
        final String PREFS_DEVICE_ID = "uuid";
        // 从本地读取uuid，获取不到则重新生成并保存在本地
        SharedPreferences pref = mContext.getSharedPreferences(
                PREFS_FILE, 0);
        if (pref != null) {
            uuid = pref.getString(PREFS_DEVICE_ID, "");
        }

        // An empty or absent value creates a new UUID. commit() writes it synchronously, so later
        // calls return the same UUID until app data is cleared.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(PREFS_DEVICE_ID, uuid).commit();
        }
        return uuid;
    }

}
