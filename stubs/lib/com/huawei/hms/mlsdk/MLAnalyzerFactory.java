// Stand-in for com.huawei.hms.mlsdk.MLAnalyzerFactory of the Huawei HMS ML kit (not served here): hands out the
// body segmentation and face analyzers, which do their work with OpenCV (native library opencv_java3).
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;

public class MLAnalyzerFactory {

    static {
        System.loadLibrary("opencv_java3");
    }

    private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

    public static MLAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public MLImageSegmentationAnalyzer getImageSegmentationAnalyzer(MLImageSegmentationSetting setting) {
        return new MLImageSegmentationAnalyzer(setting);
    }

    public MLFaceAnalyzer getFaceAnalyzer() {
        return new MLFaceAnalyzer();
    }
}
