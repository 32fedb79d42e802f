// Stand-in for com.huawei.hms.ml.common.base.SmartLog, the HMS ML kit's internal logger: writes to android.util.Log.
package com.huawei.hms.ml.common.base;

import android.util.Log;

public class SmartLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
