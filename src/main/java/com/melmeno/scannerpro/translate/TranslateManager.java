/*
 * Sends a photo to a picture-translation endpoint and gives the raw reply text to a
 * caller-supplied callback. translateByImage gathers the image, the two language codes and fixed
 * request options into HttpParams. PicTranslateRequest signs these and builds a multipart body,
 * and a shared OkHttpClient runs the call asynchronously. Both callbacks run on an OkHttp
 * background thread, not the UI thread.
 */
package com.melmeno.scannerpro.translate;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.app.MyApp;
import com.melmeno.scannerpro.translate.data.Config;
import com.melmeno.scannerpro.translate.http.HttpParams;
import com.melmeno.scannerpro.translate.pic.PicTranslateRequest;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 拍照翻译：图片、原文语种、译文语种发给图片翻译服务，应答(TranslateImageResponse的JSON)交给回调
 */
public class TranslateManager {

    private static final String APP_ID = "YOUR_TRANSLATE_APP_ID";
    private static final String SECRET_KEY = "YOUR_TRANSLATE_SECRET_KEY";

    /**
     * A single client is shared by all requests, so its connection pool and threads are reused.
     */
    private static OkHttpClient mHttpClient = new OkHttpClient();

    public static void translateByImage(File image, String from, String to, final TranslateImageCallback callback) {
        HttpParams params = new HttpParams();
        params.put("image", image);
        params.put("from", from);
        params.put("to", to);
        params.put("appid", APP_ID);
        // Each request gets a fresh random salt from 0 to Integer.MAX_VALUE - 1, and it goes into
        // the parameters that are signed.
        params.put("salt", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
        params.put("cuid", "APICUID");
        params.put("mac", "mac");
        params.put("version", "3");
        params.put("paste", "1");
        params.put("erase", "1");

        // The endpoint is the base URL from string resources plus "trans/picture", so the base
        // must end with a slash.
        String url = MyApp.getContext().getString(R.string.cloud_service_base_url) + "trans/picture";
        Request request = new Request.Builder().url(url)
                .post(PicTranslateRequest.build(new Config(APP_ID, SECRET_KEY), params)).build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any HTTP status, error codes included, reaches onSuccess with the body text,
                    // so callers must check error_code in the JSON.
                    callback.onSuccess(response.body().string());
                } catch (IOException e) {
                    callback.onFailure(e);
                }
            }
        });
    }

    public interface TranslateImageCallback {
        void onSuccess(String responseString);

        void onFailure(Throwable error);
    }
}
