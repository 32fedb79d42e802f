/*
 * Holds a text-recognition answer parsed from JSON by field name and joins the recognised words
 * into one string.
 */
package com.scanlibrary.data;

import java.util.List;

/**
 * 文字识别服务的应答: {"words_result_num":2,"words_result":[{"words":"..."},{"words":"..."}]}
 */
public class OCRJsonObject {

    private List<Words> words_result;

    public static class Words {
        private String words;
    }

    /**
     * 识别出的全部文字，一行一个结果
     */
    public String getString() {
        StringBuilder builder = new StringBuilder();
        if (words_result != null) {
            for (Words words : words_result) {
                // Each result is followed by a newline, so "a" and "b" give "a\nb\n"; a missing
                // list gives "".
                builder.append(words.words).append("\n");
            }
        }
        return builder.toString();
    }
}
