/*
 * Sends a test-paper page as Base64 JPEG in a JSON body to the cloud service to have its
 * handwriting erased, and returns the answer through an OkHttp callback. Callers convert the
 * bitmap with getBase64 first.
 */
package com.melmeno.scannerpro.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.app.MyApp;

import java.io.ByteArrayOutputStream;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 试卷擦除手写：页面图片(base64)发给服务，应答见AliTestPaperResult
 */
public class TestPaperHttpUtil {

    /**
     * Shared by all calls so connections and threads are reused.
     */
    private static OkHttpClient mHttpClient = new OkHttpClient();

    public static String getBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        // NO_WRAP keeps newlines out of the encoded text, which is placed in a JSON string.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    // 请求体: {"image":"..."}
    public static void requestScanTestPaper(String imageBase64, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("image", imageBase64);
        // The path is joined with no separator, so the base URL resource must end with a slash.
        String url = MyApp.getContext().getString(R.string.cloud_service_base_url) + "ocr/test_paper";
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString())).build();
        // Asynchronous; the callback runs on an OkHttp worker thread.
        mHttpClient.newCall(request).enqueue(callback);
    }
}
