package com.melmeno.scannerpro.util;

import java.io.File;

public class FileSizeUtil {

    /**
     * 文件是否大于 size M
     */
    public static boolean isFileOverSizeM(File file, int size) {
        // The long literals keep the product out of int range limits, e.g. size 2048 gives
        // 2147483648. The test is strictly greater, so a file of exactly 5 MiB with size 5 gives
        // false.
        return file.length() > size * 1024L * 1024L;
    }
}
