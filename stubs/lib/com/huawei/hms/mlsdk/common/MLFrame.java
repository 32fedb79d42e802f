// Stand-in for com.huawei.hms.mlsdk.common.MLFrame of the Huawei HMS ML kit (not served here): the picture
// handed to an analyzer.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

public class MLFrame {

    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        return new MLFrame(bitmap);
    }

    public Bitmap readBitmap() {
        return bitmap;
    }

    public static class Creator {
        private Bitmap bitmap;

        public Creator setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public MLFrame create() {
            return new MLFrame(bitmap);
        }
    }
}
