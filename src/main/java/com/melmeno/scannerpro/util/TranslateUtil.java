/*
 * Static fields that pass source and translated text between screens.
 */
package com.melmeno.scannerpro.util;

/**
 * 拍照翻译的原文和译文, 交给翻译内容编辑页
 */
public class TranslateUtil {
    public static String mTranslateStringSrc = "";
    public static String mTranslateStringDst = "";
}
