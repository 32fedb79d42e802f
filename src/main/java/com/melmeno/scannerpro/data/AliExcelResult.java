/*
 * Holds the parsed reply of the table recognition call: a success flag and the tables text as
 * received.
 */
package com.melmeno.scannerpro.data;

/**
 * 表格识别的应答: {"success":true,"tables":"xlsx文件的base64"}
 */
public class AliExcelResult {
    private boolean success;
    private String tables;

    public boolean isSuccess() {
        return success;
    }

    public String getTables() {
        return tables;
    }
}
