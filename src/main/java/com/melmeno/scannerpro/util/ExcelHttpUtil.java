/*
 * Sends one page image plus table-recognition settings to the cloud service as JSON and hands the
 * asynchronous answer to the caller's OkHttp callback. Callers first turn a bitmap into Base64
 * with getBase64, then pass that string to requestExcelOcr.
 */
package com.melmeno.scannerpro.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.app.MyApp;
import com.melmeno.scannerpro.data.AliExcelConfigure;

import java.io.ByteArrayOutputStream;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 表格识别：图片(base64)和识别配置发给表格识别服务，应答见AliExcelResult
 */
public class ExcelHttpUtil {

    /**
     * One static client is shared by every request so that connections and threads are pooled.
     */
    private static OkHttpClient mHttpClient = new OkHttpClient();

    public static String getBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 90 JPEG keeps the upload small; NO_WRAP keeps line breaks out of the Base64,
        // which then goes into a JSON string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    // 请求体: {"image":"...","configure":{"format":"xlsx","dir_assure":false,"line_less":false}}
    public static void requestExcelOcr(String imageBase64, boolean lineLess, Callback callback) {
        AliExcelConfigure configure = new AliExcelConfigure();
        configure.setFormat("xlsx");
        configure.setDir_assure(false);
        // lineLess is passed through from the caller; the format and direction settings never
        // change.
        configure.setLine_less(lineLess);
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("image", imageBase64);
        body.add("configure", gson.toJsonTree(configure));

        // The path is appended with no separator, so the base URL string has to end with a slash.
        String url = MyApp.getContext().getString(R.string.cloud_service_base_url) + "ocr/table";
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), gson.toJson(body))).build();
        // enqueue returns at once; the callback runs later on an OkHttp worker thread, not the UI
        // thread.
        mHttpClient.newCall(request).enqueue(callback);
    }
}
