/*
 * Keeps static references to the files of the latest recognition, and stores each document's
 * original image. Each setter replaces the shared jpg and one result file and leaves the other
 * result in place, so getExcelFile and getTxtFile may point at different runs. The getters return
 * null until a setter has run.
 */
package com.scanlibrary.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.scanlibrary.data.ScanConstants;

import java.io.File;

/**
 * 最近一次识别（文字或表格）的结果文件
 */
public class OCRUtils {

    public static boolean isNeedRecropJpg = false;

    private static File excelFile;
    private static File txtFile;
    private static File jpgFile;

    public static void initOCRLibs(Activity activity) {
        FileUtils.checkAndCreateDirectory(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH);
        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
    }

    public static void setCurrentOCRExcelFiles(File excel, File jpg) {
        excelFile = excel;
        jpgFile = jpg;
    }

    public static void setCurrentOCRTxtFiles(File txt, File jpg) {
        txtFile = txt;
        jpgFile = jpg;
    }

    public static File getExcelFile() {
        return excelFile;
    }

    public static File getTxtFile() {
        return txtFile;
    }

    public static File getJpgFile() {
        return jpgFile;
    }

    private static String getOcrOriginalImagePath(String docName) {
        // The page index is fixed at 0, so each document has one original-image path and a later
        // save overwrites it.
        return ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + docName + "_original_0.jpg";
    }

    public static File saveOcrOriginalImageToLocal(Bitmap bitmap, String docName) {
        FileUtils.checkAndCreateDirectory(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH);
        String path = getOcrOriginalImagePath(docName);
        return BitmapUtils.saveBitmapToLocal(path, bitmap) ? new File(path) : null;
    }

    public static boolean deleteOcrOriginalImageToLocal(String docName) {
        // Builds the same path as the save, so it removes exactly the file that
        // saveOcrOriginalImageToLocal wrote for that name.
        return FileUtils.deleteFile(getOcrOriginalImagePath(docName));
    }
}
