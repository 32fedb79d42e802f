/*
 * Computes a lowercase MD5 request signature by joining the app id, an optional lowercase MD5 of
 * the image file, the salt, cuid and mac string parameters, and the secret key, in that fixed
 * order.
 */
package com.melmeno.scannerpro.translate.pic;

import com.melmeno.scannerpro.translate.data.Config;
import com.melmeno.scannerpro.translate.http.HttpParams;
import com.melmeno.scannerpro.util.MD5Util;

import java.util.Map;

class PicSigner {
    static String sign(Config config, HttpParams httpParams) {
        String str = "";
        if (config == null || httpParams == null) {
            return str;
        }
        Map<String, String> stringParams = httpParams.getStringParams();
        Map<String, HttpParams.FileWrapper> fileParams = httpParams.getFileParams();
        // Without an "image" file entry the image digest stays empty, so the signed text runs
        // straight from the app id to the salt.
        if (fileParams.containsKey("image")) {
            str = MD5Util.md5(fileParams.get("image").file).toLowerCase();
        }
        return MD5Util
                .md5(config.getAppId() + str + stringParams.get("salt")
                        + stringParams.get("cuid")
                        + stringParams.get("mac") + config.getSecretKey())
                .toLowerCase();
    }
}
