/*
 * Writes bitmaps as .jpg files into the document folder or the cache folder from ScanConstants,
 * and copies a page image into the document folder. Each save method creates its folder first and
 * hands the writing to BitmapUtils; a failed save gives null instead of a File. ScanConstants.init
 * must already have run, or the paths start with null.
 */
package com.scanlibrary.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.scanlibrary.data.ScanConstants;

import java.io.File;

public class JPGUtil {

    /**
     * 文档的缩略图: ALL_DOC_FILE_PATH/name.jpg
     */
    public static File imgTransformJpg(Bitmap bitmap, String name) {
        FileUtils.checkAndCreateDirectory(ScanConstants.ALL_DOC_FILE_PATH);
        return saveJpg(ScanConstants.ALL_DOC_FILE_PATH + "/" + name + ".jpg", bitmap);
    }

    /**
     * 分享用的临时图片
     */
    public static File imgTransformJpgTemp(Bitmap bitmap, String name) {
        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
        return saveJpg(ScanConstants.PDF_AND_JPG_CACHE_PATH + "/" + name + ".jpg", bitmap);
    }

    public static String saveToLocalCacheAsJpeg(Bitmap bitmap) {
        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
        // nanoTime gives each call its own file name in practice, so earlier cache images are not
        // overwritten.
        File file = saveJpg(ScanConstants.PDF_AND_JPG_CACHE_PATH + "/jpeg_cache_" + System.nanoTime() + ".jpg", bitmap);
        return file == null ? null : file.getAbsolutePath();
    }

    public static File copyJpgFile(File srcFile, String newName) {
        if (srcFile == null || !srcFile.exists()) {
            return null;
        }
        // Unlike the save methods, this one does not create ALL_DOC_FILE_PATH first.
        File destFile = new File(ScanConstants.ALL_DOC_FILE_PATH + "/" + newName + ".jpg");
        return FileUtils.copyFile(srcFile, destFile) ? destFile : null;
    }

    public static boolean saveToGallery(Activity activity, Bitmap bitmap, String fileName) {
        return BitmapUtils.saveBitmapToGallery(activity, bitmap, fileName);
    }

    private static File saveJpg(String path, Bitmap bitmap) {
        return BitmapUtils.saveBitmapToLocal(path, bitmap) ? new File(path) : null;
    }
}
