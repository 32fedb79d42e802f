/*
 * Holds a format string and two boolean flags as a mutable bean whose getters and setters store
 * and return values unchecked, with defaults of null and false until set.
 */
package com.melmeno.scannerpro.data;

public class AliExcelConfigure {
    /**
     * Stays null until setFormat is called, and the setter accepts null or empty values.
     */
    private String format;
    private boolean dir_assure;
    private boolean line_less;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isDir_assure() {
        return dir_assure;
    }

    public void setDir_assure(boolean dir_assure) {
        this.dir_assure = dir_assure;
    }

    public boolean isLine_less() {
        return line_less;
    }

    public void setLine_less(boolean line_less) {
        this.line_less = line_less;
    }
}
