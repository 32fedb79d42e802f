/*
 * Sends an image file to a text-recognition service and passes the JSON reply to a callback.
 * initOCR must run first: it creates the shared OkHttpClient once and reads the base URL from
 * resources, and recognizeGeneralBasic uses both. The image is read whole, Base64-encoded without
 * line breaks and posted as the form field image. The static mOcrType chooses the endpoint, so
 * changing it affects every later request.
 */
package com.scanlibrary.ocr;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.scanlibrary.R;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

/**
 * 文字识别：把图片(base64)发给识别服务，应答的JSON({"words_result":[{"words":"..."}]})交给回调
 */
public class OCRManager {

    private static final String TAG = "OCRManager";

    // 1 通用文字识别，2 手写文字识别
    public static int mOcrType = 1;

    private static OkHttpClient mHttpClient;
    private static String mBaseUrl;

    public static void initOCR(Context context) {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }
        mBaseUrl = context.getApplicationContext().getString(R.string.cloud_service_base_url);
    }

    public static void recognizeGeneralBasic(Context context, File image, final OCRCallBack callBack) {
        String imageBase64;
        // If the read fails, failed is called on the calling thread and no request is sent.
        try (BufferedSource source = Okio.buffer(Okio.source(image))) {
            imageBase64 = Base64.encodeToString(source.readByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            callBack.failed(e.toString());
            return;
        }
        String url = mBaseUrl + (mOcrType == 2 ? "ocr/handwriting" : "ocr/general_basic");
        Request request = new Request.Builder().url(url)
                .post(new FormBody.Builder().add("image", imageBase64).build()).build();
        // enqueue runs these callbacks on an OkHttp background thread, so callers must switch to
        // the UI thread before they touch views.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "recognizeGeneralBasic() onFailure = " + e.toString());
                callBack.failed(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    // A reply that carries error_code counts as a failure even after HTTP success.
                    // Unparsable JSON also ends in failed.
                    if (jsonObject.has("error_code")) {
                        callBack.failed(jsonObject.optString("error_msg"));
                    } else {
                        callBack.succeed(json);
                    }
                } catch (Exception e) {
                    callBack.failed(e.toString());
                }
            }
        });
    }

    public interface OCRCallBack {
        void succeed(String json);

        void failed(String error);
    }
}
