/*
 * Runs once when the process starts: keeps the application context in a static field for
 * getContext, then initialises the scan library constants, PDFBox resources and Bmob.
 */
package com.melmeno.scannerpro.app;

import android.app.Application;
import android.content.Context;

import com.scanlibrary.data.ScanConstants;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import cn.bmob.v3.Bmob;

public class MyApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ScanConstants.init(this);
        PDFBoxResourceLoader.init(this);
        Bmob.initialize(this, "YOUR_BMOB_APP_KEY");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
