/*
 * Computes MD5 digests of UTF-8 strings or of whole files as 32-character hex, lowercase by
 * default or uppercase on request.
 */
package com.melmeno.scannerpro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * 32位大写MD5
     */
    public static String md5Encrypt32Upper(String string) {
        // Uppercases the lowercase hex from md5(String).
        return md5(string).toUpperCase();
    }

    public static String md5(String string) {
        MessageDigest digest = newDigest();
        return toHex(digest.digest(string.getBytes(StandardCharsets.UTF_8)));
    }

    public static String md5(File file) {
        MessageDigest digest = newDigest();
        // The file is read in 8 KiB chunks, so large files are never held in memory at once.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the result is "", which callers can tell apart from a real digest
            // because that always has 32 characters.
            return "";
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is turned into an unchecked one, since every Java platform
            // must supply MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff"; %02x pads, so 10
            // prints as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
