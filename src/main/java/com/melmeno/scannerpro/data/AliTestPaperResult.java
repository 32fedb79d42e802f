/*
 * Holds the parsed reply of the handwriting-erase call: a status code plus a nested data object
 * with a media_id string.
 */
package com.melmeno.scannerpro.data;

/**
 * 试卷擦除手写的应答: {"code":0,"data":{"media_id":"处理后图片的base64"}}，code不为0即失败
 */
public class AliTestPaperResult {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String media_id;

        public String getMedia_id() {
            return media_id;
        }
    }
}
