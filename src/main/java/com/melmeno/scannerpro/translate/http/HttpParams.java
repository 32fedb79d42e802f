/*
 * Collects text fields and file fields in two insertion-ordered maps, which PicTranslateRequest
 * reads to build the multipart body. Putting an existing key again overwrites its value but keeps
 * the key's original position.
 */
package com.melmeno.scannerpro.translate.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数：文字参数和文件参数
 */
public class HttpParams {
    private Map<String, String> stringParams = new LinkedHashMap<>();
    private Map<String, FileWrapper> fileParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        stringParams.put(key, value);
    }

    public void put(String key, File file) {
        fileParams.put(key, new FileWrapper(file));
    }

    public Map<String, String> getStringParams() {
        return stringParams;
    }

    public Map<String, FileWrapper> getFileParams() {
        return fileParams;
    }

    public static class FileWrapper {
        public File file;

        FileWrapper(File file) {
            this.file = file;
        }
    }
}
