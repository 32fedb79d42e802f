// Stand-in for com.huawei.hms.mlsdk.imgseg.MLImageSegmentation of the Huawei HMS ML kit (not served here):
// the answer of a body segmentation, the person on a transparent background.
package com.huawei.hms.mlsdk.imgseg;

import android.graphics.Bitmap;

public class MLImageSegmentation {

    private final Bitmap foreground;

    MLImageSegmentation(Bitmap foreground) {
        this.foreground = foreground;
    }

    public Bitmap getForeground() {
        return foreground;
    }
}
