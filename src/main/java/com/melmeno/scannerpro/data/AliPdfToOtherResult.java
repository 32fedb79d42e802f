/*
 * Holds the parsed reply of a PDF conversion upload: a status code plus a nested result carrying a
 * token string.
 */
package com.melmeno.scannerpro.data;

/**
 * PDF转换上传的应答: {"code":10000,"result":{"token":"..."}}，code为10000即已受理
 */
public class AliPdfToOtherResult {
    private int code;
    private Result result;

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
