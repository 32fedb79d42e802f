/*
 * Static file helpers: making folders and empty files, copying, deleting, building timestamped or
 * unused names, reading UTF-8 text, and writing signature PNGs to the folder MySignatureManager
 * reads. Most of them report failure with false or null and print the stack trace instead of
 * throwing.
 */
package com.scanlibrary.util;

import android.graphics.Bitmap;

import com.scanlibrary.data.ScanConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static void checkAndCreateDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void checkAndCreateNewFile(File file) {
        try {
            // Parent folders are made first because createNewFile fails when they are missing. An
            // existing file is left as it is.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除目录下的所有文件
     */
    public static void clearListFiles(String dirPath) {
        // listFiles returns null when the path is missing or is not a folder. Subfolders and their
        // contents are kept.
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static boolean copyFile(File srcFile, File destFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Creating destFile first also makes its folders. FileOutputStream then truncates it
            // before the copy.
            checkAndCreateNewFile(destFile);
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String createDocFileNameByTimestamp() {
        // Locale.US keeps the digits Latin whatever the device locale. The milliseconds make names
        // from calls in different milliseconds differ.
        return "Scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static String createTranslateDocFileNameByTimestamp() {
        return "Translate_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static boolean deleteFile(File file) {
        // False for null, for a missing file, or when the delete fails.
        return file != null && file.exists() && file.delete();
    }

    public static boolean deleteFile(String filePath) {
        return filePath != null && deleteFile(new File(filePath));
    }

    /**
     * 目录中没有的文件名（带扩展名），重名时加序号: name(1).pdf
     */
    public static String generateFileName(String originalName, File dir) {
        String name = originalName;
        String ext = "";
        int dot = originalName.lastIndexOf(".");
        // dot > 0 splits "a.b.pdf" into "a.b" and ".pdf", while ".hidden" is treated as having no
        // extension.
        if (dot > 0) {
            name = originalName.substring(0, dot);
            ext = originalName.substring(dot);
        }
        String result = originalName;
        // With report.pdf and report(1).pdf already in dir, the loop tries report(1).pdf and then
        // returns report(2).pdf. A name that is free is returned unchanged.
        for (int i = 1; new File(dir, result).exists(); i++) {
            result = name + "(" + i + ")" + ext;
        }
        return result;
    }

    public static boolean isFileExist(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    public static String readTxt(File file) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, ends with \n. On a read error, the text read
                // so far is returned.
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * 签名图片的目录，MySignatureManager从这里读取
     */
    public static String getSignatureDirPath() {
        return ScanConstants.USER_DATA_PATH + "/signature";
    }

    /**
     * 签名要保留透明背景，按PNG保存
     */
    public static File writeSignaturePNGFile(String fileName, Bitmap bitmap) {
        File file = new File(getSignatureDirPath(), fileName);
        checkAndCreateNewFile(file);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The quality value has no effect on lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells the caller that nothing was saved, and CropSignatureActivity then shows
            // its failure toast.
            return null;
        }
        return file;
    }
}
