/*
 * Turns HttpParams into a multipart form body. It first computes a signature over the parameters
 * and adds it as the "sign" field. It then writes all text fields in insertion order, followed by
 * all file fields.
 */
package com.melmeno.scannerpro.translate.pic;

import com.melmeno.scannerpro.translate.data.Config;
import com.melmeno.scannerpro.translate.http.HttpParams;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 图片翻译的请求体：参数加上签名(PicSigner)，以multipart提交
 */
public class PicTranslateRequest {

    public static RequestBody build(Config config, HttpParams params) {
        // The sign field is put into the caller's own HttpParams, so that object is changed. A
        // second build on the same params would sign a map that already contains sign.
        params.put("sign", PicSigner.sign(config, params));
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.getStringParams().entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, HttpParams.FileWrapper> entry : params.getFileParams().entrySet()) {
            // Every file part is sent as image/jpeg under its own file name, whatever the file's
            // real format.
            builder.addFormDataPart(entry.getKey(), entry.getValue().file.getName(),
                    RequestBody.create(MediaType.get("image/jpeg"), entry.getValue().file));
        }
        return builder.build();
    }
}
