/*
 * Checks whether a package is installed and opens an app's store details page. The two static
 * methods share no state and can be called in any order. Each catches its own exceptions and
 * prints them, so a failure shows up as a false result or as nothing opening, never as a thrown
 * error.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppMarketUtil {
    public final static String MARKET_HUAWEI = "com.huawei.appmarket";

    /**
     * Collects every installed package name into a list and then tests membership. A null package
     * list gives an empty list and so false.
     */
    public static boolean isAvilible(Context context, String packageName) {
        try {
            List<PackageInfo> pis = context.getPackageManager().getInstalledPackages(0);//获取所有已安装程序的包信息
            List<String> appList = new ArrayList<>();//用来存储获取的应用包名
            if (pis != null) {
                for (int i = 0; i < pis.size(); i++) {
                    appList.add((pis.get(i)).packageName);
                }
            }
            return appList.contains(packageName);//判断应用是否存在
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void launchAppDetail(Context appContext, String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            // Starting an activity from a non-Activity context, such as an application context,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
