/*
 * Mutable pair of a displayed language name and its language code, the same pairing Language
 * keeps; both fields are null until set.
 */
package com.melmeno.scannerpro.translate.data;

public class LanguageBean {
    private String languageName;
    private String languageValue;

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLanguageValue() {
        return languageValue;
    }

    public void setLanguageValue(String languageValue) {
        this.languageValue = languageValue;
    }
}
