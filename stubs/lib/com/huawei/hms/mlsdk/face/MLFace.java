// Stand-in for com.huawei.hms.mlsdk.face.MLFace of the Huawei HMS ML kit (not served here): a face found in a
// picture, its border and its key points by type.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;
import android.util.SparseArray;

public class MLFace {

    private final Rect border;
    private final SparseArray<MLFaceKeyPoint> keyPoints = new SparseArray<>();

    MLFace(Rect border) {
        this.border = border;
    }

    void putKeyPoint(int type, float x, float y) {
        keyPoints.put(type, new MLFaceKeyPoint(x, y));
    }

    public Rect getBorder() {
        return border;
    }

    /** The key point of this type, or null when the face has none. */
    public MLFaceKeyPoint getFaceKeyPoint(int type) {
        return keyPoints.get(type);
    }
}
