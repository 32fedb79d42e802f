/*
 * Builds the order numbers and signatures that a payment order needs. createOrderNumber joins the
 * device ID, the price and the current local time into one order number. Each createSign method
 * drops any "sign" entry from the caller's map and has packageSign join the remaining entries as
 * key=value pairs sorted by key. It then appends the matching sign key and hashes the result with
 * MD5Util. The price and description constants are the plans that PayActivity offers and records.
 */
package com.melmeno.scannerpro.pay;

import android.content.Context;
import android.text.TextUtils;

import com.melmeno.scannerpro.util.DeviceIDUtil;
import com.melmeno.scannerpro.util.MD5Util;
import com.tom_roush.pdfbox.util.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 生成商品信息
 *
 */
public class OrderGoods {
    /**
     * Prices are whole numbers, and they enter order numbers and orders as decimal strings, so 69
     * becomes "69".
     */
    public static final  int  PRICE_FOREVER = 69;
    public static final  int  PRICE_12_MONTHS = 50;
    public static final  int  PRICE_3_MONTHS = 29;
    /**
     * PayActivity compares its chosen description with these constants by reference, so it must
     * hold these exact objects.
     */
    public static final  String PRICE_FOREVER_DESCRIPTION = "永久会员";
    public static final  String PRICE_12_MONTHS_DESCRIPTION = "一年会员";
    public static final  String PRICE_3_MONTHS_DESCRIPTION = "3个月会员";

    public static final String BUSINESS_ID_WX = "YOUR_WX_MCH_ID";
    /**
     * Appended as "key=" plus this value by createSignByWxPay.
     */
    public static final String BUSINESS_PARTNER_ID_WX = "YOUR_WX_SIGN_KEY";
    public static final String BUSINESS_ID = "YOUR_ALIPAY_PARTNER_ID";
    /**
     * Appended as "key=" plus this value by createSignByAliPay.
     */
    public static final String BUSINESS_PARTNER_ID = "YOUR_ALIPAY_SIGN_KEY";


    public static String createOrderNumber(Context context,String orderPrice){
        //format为yyyyMMdd_HH_mm_ss，如"20180929_10_43_26"。其中，年=yyyy，月=MM、日=dd、小时=HH、分钟=mm、秒=ss
        String orderTime = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());
        // A device ID D with price 69 gives "D_69_" followed by the time in the pattern above, so
        // two orders from one device, at one price and within the same second, get the same
        // number.
        return  DeviceIDUtil.getUniqueDeviceID(context) + "_" + orderPrice + "_" + orderTime;
    }

    public static String createSignByAliPay(Map<String, String> paramsMap){
        // Removes the entry from the caller's own map, so the old signature is not signed into the
        // new one and the caller sees its map changed.
        paramsMap.remove("sign");
        // For params {b=2, a=1} the hashed text is "a=1&b=2&key=" followed by BUSINESS_PARTNER_ID.
        String originalKey = OrderGoods.packageSign(paramsMap, false)+"&"+"key="+ BUSINESS_PARTNER_ID;
        return MD5Util.md5Encrypt32Upper(originalKey);
    }

    public static String createSignByWxPay(Map<String, String> paramsMap){
        paramsMap.remove("sign");
        // Uses the same scheme as createSignByAliPay but appends the WeChat sign key.
        String originalKey = OrderGoods.packageSign(paramsMap, false)+"&"+"key="+ BUSINESS_PARTNER_ID_WX;
        return MD5Util.md5Encrypt32Upper(originalKey);
    }

    /**
     * 将Map中的数据转换成key1=value1&key2=value2的形式，跳过空值
     *
     * @param paramsMap 待排序的Map对象
     * @param urlEncode 是否需要URLENCODE
     * @return 拼接后的字符串
     */
    private static String packageSign(Map<String, String> paramsMap, boolean urlEncode) {
        // 先将参数以其参数名的字典序升序进行排序
        Map<String, String> sortedParams = new TreeMap<String, String>(paramsMap);
        // TreeMap orders keys by String.compareTo, so uppercase keys sort before lowercase ones,
        // and a null key throws while the map is copied.
        Set<Map.Entry<String, String>> entrys = sortedParams.entrySet();

        // 遍历排序后的字典，将所有参数按"key=value"格式拼接在一起
        StringBuilder basestring = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> param : entrys) {
            String value = param.getValue();
            // TextUtils.isEmpty is true for both null and "", so such entries are dropped and
            // leave no stray "&": {a=1, b=, c=3} gives "a=1&c=3".
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // The first flag makes "&" appear only between pairs, never at the start.
            if (first) {
                first = false;
            } else {
                basestring.append("&");
            }
            basestring.append(param.getKey()).append("=");
            if (urlEncode) {
                try {
                    // If encoding throws, the value is appended unencoded.
                    value = urlEncode(value);
                } catch (UnsupportedEncodingException e) {
                }
            }
            basestring.append(value);
        }
        return basestring.toString();
    }

    /**
     * 将给定的source字符串使用UTF-8编码
     *
     * @param source
     * @return
     */
    private static String urlEncode(String source) throws UnsupportedEncodingException {
        // URLEncoder turns a space into "+" and a literal "+" into "%2B", so the replace below
        // changes only spaces: "a b+c" becomes "a%20b%2Bc".
        String encode = URLEncoder.encode(source, Charsets.UTF_8.name());
        // 空格编码为%20而不是+
        return encode.replace("+", "%20");
    }
}
