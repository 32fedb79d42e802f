// Stand-in for com.huawei.hms.mlsdk.common.MLPosition of the Huawei HMS ML kit (not served here): a point in
// the analysed picture's pixels, with boxed coordinates as the callers read them.
package com.huawei.hms.mlsdk.common;

public class MLPosition {

    private final Float x;
    private final Float y;

    public MLPosition(Float x, Float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
