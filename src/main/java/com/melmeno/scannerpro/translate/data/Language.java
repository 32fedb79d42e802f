/*
 * Two parallel arrays: each display name matches the code at the same index, e.g. index 2 "英语"
 * goes with "en".
 */
package com.melmeno.scannerpro.translate.data;

/**
 * 选择语种列表：显示的名称和对应的语种代码
 */
public class Language {
    public static String[] languageNameList = {"自动检测", "中文", "英语", "日语", "韩语", "法语", "西班牙语",
            "俄语", "葡萄牙语", "德语", "意大利语"};
    public static String[] languageValueList = {"auto", "zh", "en", "jp", "kor", "fra", "spa",
            "ru", "pt", "de", "it"};
}
