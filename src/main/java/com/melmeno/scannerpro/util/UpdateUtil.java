/*
 * Compares the installed version name with every AppVersion record from Bmob and reports only the
 * newest one that is strictly newer. Nothing is reported when the query fails, when no listener is
 * given, or when no record is newer. compareVersion decides order by numeric segments, not by
 * string order.
 */
package com.melmeno.scannerpro.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.melmeno.scannerpro.data.bmob.AppVersion;

import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

/**
 * 从 Bmob 的 AppVersion 表检查新版本, 只有比本应用版本新时才在主线程回调
 */
public class UpdateUtil {

    public interface OnCheckUpdateListener {
        void onCHeckUpdate(AppVersion appVersion);
    }

    public static void checkUpdate(Activity activity, final OnCheckUpdateListener listener) {
        String versionName = null;
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An unreadable version name becomes "", which compareVersion treats as all zeros, so any
        // record with a non-zero number counts as newer.
        final String localVersion = versionName == null ? "" : versionName;

        // The query has no filter, so the whole table is fetched and filtered here.
        BmobQuery<AppVersion> query = new BmobQuery<>();
        query.findObjects(new FindListener<AppVersion>() {
            @Override
            public void done(List<AppVersion> list, BmobException e) {
                if (e != null || list == null || listener == null) {
                    return;
                }
                AppVersion newest = null;
                for (AppVersion appVersion : list) {
                    // Each record is measured against the best found so far, or the local version
                    // at the start. With local 1.9.2 and records 1.9.5 and 1.10.0, newest becomes
                    // 1.9.5 and then 1.10.0.
                    if (compareVersion(appVersion.getVersion(), newest == null ? localVersion : newest.getVersion()) > 0) {
                        newest = appVersion;
                    }
                }
                if (newest != null) {
                    listener.onCHeckUpdate(newest);
                }
            }
        });
    }

    /**
     * 按数字段比较版本号, 如 1.10.0 > 1.9.2
     */
    private static int compareVersion(String version1, String version2) {
        // Leading non-digits are stripped, so "v1.2" reads as 1.2, and the rest is split on any
        // run of non-digits. A null version has no segments and counts as all zeros.
        String[] parts1 = version1 == null ? new String[0] : version1.replaceAll("^\\D+", "").split("\\D+");
        String[] parts2 = version2.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Missing or empty segments count as 0, so 1.2 equals 1.2.0; in 1.10.0 against 1.9.2,
            // the second segment decides, since 10 > 9.
            long part1 = i < parts1.length && !parts1[i].isEmpty() ? Long.parseLong(parts1[i]) : 0;
            long part2 = i < parts2.length && !parts2[i].isEmpty() ? Long.parseLong(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 > part2 ? 1 : -1;
            }
        }
        return 0;
    }
}
