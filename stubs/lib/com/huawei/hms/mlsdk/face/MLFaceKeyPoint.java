// Stand-in for com.huawei.hms.mlsdk.face.MLFaceKeyPoint of the Huawei HMS ML kit (not served here): one key
// point of a face (eye, nose tip, mouth, cheek, ear).
package com.huawei.hms.mlsdk.face;

import com.huawei.hms.mlsdk.common.MLPosition;

public class MLFaceKeyPoint {

    private final MLPosition point;

    MLFaceKeyPoint(float x, float y) {
        point = new MLPosition(x, y);
    }

    public MLPosition getPoint() {
        return point;
    }
}
