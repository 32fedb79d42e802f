/*
 * Holds process-wide static settings: storage paths under the app's files directory, the target
 * format for PDF conversion, and four scan-mode flags. Every path field stays null until init
 * runs, so init must be called before any code builds a file path from them. The flags start false
 * and change only through their setters.
 */
package com.scanlibrary.data;

import android.content.Context;

import java.io.File;

public class ScanConstants {

    public static String ALL_DOC_FILE_PATH; //文档及其缩略图
    public static String ALL_DOC_FILE_ORIGINAL_JPEG_PATH; //文档每页的原图
    public static String PDF_AND_JPG_CACHE_PATH; //临时文件
    public static String USER_DATA_PATH; //用户数据
    public static String USER_HEAD_IMAGE_PATH; //用户头像

    public static String PDF_TO_OFFICE_CURRENT_TYPE = "docx"; //PDF转换的目标格式

    /**
     * The flags are static, so a value set on one screen is seen by every later reader until it is
     * set again.
     */
    private static boolean cameraScanModeOCR = false;
    private static boolean isMediaScanModeOCR = false;
    private static boolean isMediaScanModeSignature = false;
    private static boolean isMediaScanModeCertificate = false;

    /**
     * 路径都在应用的files目录下，应用启动时设置
     */
    public static void init(Context context) {
        // getFilesDir() is the app's private internal storage.
        String filesPath = context.getFilesDir().getAbsolutePath();
        ALL_DOC_FILE_PATH = filesPath + "/ScannerDocs";
        ALL_DOC_FILE_ORIGINAL_JPEG_PATH = ALL_DOC_FILE_PATH + "/original";
        PDF_AND_JPG_CACHE_PATH = filesPath + "/ScannerCache";
        USER_DATA_PATH = filesPath + "/UserData";
        USER_HEAD_IMAGE_PATH = USER_DATA_PATH + "/user_head_image.jpg";
        // mkdirs on the original-image folder also creates ALL_DOC_FILE_PATH as its parent.
        // USER_DATA_PATH is not created here.
        new File(ALL_DOC_FILE_ORIGINAL_JPEG_PATH).mkdirs();
        new File(PDF_AND_JPG_CACHE_PATH).mkdirs();
    }

    public static void setCameraScanModeOCR(boolean cameraScanModeOCR) {
        ScanConstants.cameraScanModeOCR = cameraScanModeOCR;
    }

    public static boolean isCameraScanModeOCR() {
        return cameraScanModeOCR;
    }

    public static void setIsMediaScanModeOCR(boolean isMediaScanModeOCR) {
        ScanConstants.isMediaScanModeOCR = isMediaScanModeOCR;
    }

    public static boolean isIsMediaScanModeOCR() {
        return isMediaScanModeOCR;
    }

    public static void setIsMediaScanModeSignature(boolean isMediaScanModeSignature) {
        ScanConstants.isMediaScanModeSignature = isMediaScanModeSignature;
    }

    public static boolean isIsMediaScanModeSignature() {
        return isMediaScanModeSignature;
    }

    public static void setIsMediaScanModeCertificate(boolean isMediaScanModeCertificate) {
        ScanConstants.isMediaScanModeCertificate = isMediaScanModeCertificate;
    }

    public static boolean isIsMediaScanModeCertificate() {
        return isMediaScanModeCertificate;
    }
}
