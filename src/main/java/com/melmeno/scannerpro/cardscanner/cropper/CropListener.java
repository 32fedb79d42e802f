/*
 * Callback interface through which a crop operation delivers its resulting Bitmap.
 */
package com.melmeno.scannerpro.cardscanner.cropper;

import android.graphics.Bitmap;

public interface CropListener {
    void onFinish(Bitmap bitmap);
}
