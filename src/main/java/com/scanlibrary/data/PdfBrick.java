/*
 * Holds one piece of content for a merged PDF; its Format says whether the text in words or the
 * data in bytes applies.
 */
package com.scanlibrary.data;

/**
 * 合并成PDF的一块内容：一个PDF、一张图片或一段文字
 */
public class PdfBrick {

    public enum Format {
        PDF, PICTURE, STRING
    }

    /**
     * Stays null until setFormat is called.
     */
    private Format format;
    private String words;
    private byte[] bytes;

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
