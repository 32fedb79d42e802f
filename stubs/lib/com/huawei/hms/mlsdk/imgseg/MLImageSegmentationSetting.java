// Stand-in for com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting of the Huawei HMS ML kit (not served
// here): what to segment (the body is the only type here) and whether to segment finely.
package com.huawei.hms.mlsdk.imgseg;

public class MLImageSegmentationSetting {

    private final boolean exact;

    private MLImageSegmentationSetting(boolean exact) {
        this.exact = exact;
    }

    boolean isExact() {
        return exact;
    }

    public static class Factory {
        private boolean exact;

        /** 0: the body, the only type segmented here */
        public Factory setAnalyzerType(int analyzerType) {
            return this;
        }

        public Factory setExact(boolean exact) {
            this.exact = exact;
            return this;
        }

        public MLImageSegmentationSetting create() {
            return new MLImageSegmentationSetting(exact);
        }
    }
}
