/*
 * Contract for supplying a bitmap and receiving the resulting bitmap once scanning finishes.
 */
package com.scanlibrary.listener;

import android.graphics.Bitmap;

public interface IScanner {
    Bitmap getBitmap();
    void onScanFinish(Bitmap bitmap);
}
