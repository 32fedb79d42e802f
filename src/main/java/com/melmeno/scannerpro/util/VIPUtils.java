/*
 * Stores the membership record text in a dot-prefixed file at the root of external storage, where
 * it can be saved, read back and removed; every I/O failure is only logged.
 */
package com.melmeno.scannerpro.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 会员信息 "过期时间戳_订单类型" 在外部存储中的隐藏文件里存一份, 与 SharedPreferences 互为备份
 */
public class VIPUtils {

    private static File getHiddenFile() {
        return new File(Environment.getExternalStorageDirectory(), ".camscan_scannerpro/.vip_overdue_info");
    }

    public static void saveOverdueTimeToHiddenFile(String info) {
        File file = getHiddenFile();
        // Creates the folder if needed; the write below replaces the whole file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(info.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readOverdueTimeFromHiddenFile() {
        File file = getHiddenFile();
        if (!file.exists()) {
            // A missing file reads as "", the same as an empty or unreadable one.
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = in.read(bytes);
            // The text is trimmed, so stray whitespace or newlines in the file do not reach
            // callers.
            return read <= 0 ? "" : new String(bytes, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void removeOverdueTimeToHiddenFile() {
        // The delete result is ignored; a missing file is simply left missing.
        getHiddenFile().delete();
    }
}
