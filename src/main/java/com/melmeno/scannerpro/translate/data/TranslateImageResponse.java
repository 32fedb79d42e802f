/*
 * Model of the translation reply, with field names matching the JSON keys so a parser can fill
 * them. The error_msg key has no field and is dropped.
 */
package com.melmeno.scannerpro.translate.data;

/**
 * 图片翻译的应答: {"error_code":"0","error_msg":"success","data":{"sumSrc":"原文","sumDst":"译文","pasteImg":"译文贴合后图片的base64"}}
 */
public class TranslateImageResponse {
    /**
     * This is a string, so success is the text "0" and not a number.
     */
    private String error_code;
    private Data data;

    public String getError_code() {
        return error_code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String sumSrc;
        private String sumDst;
        private String pasteImg;

        public String getSumSrc() {
            return sumSrc;
        }

        public String getSumDst() {
            return sumDst;
        }

        public String getPasteImg() {
            return pasteImg;
        }
    }
}
