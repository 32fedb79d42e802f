/*
 * Uploads a PDF with a target format to the conversion service, then polls it with the token from
 * that answer. Both calls are asynchronous through a single OkHttpClient held by a lazily created
 * singleton. The caller must parse the token from the first response before it calls
 * requestQueryResult.
 */
package com.melmeno.scannerpro.util;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.app.MyApp;

import java.io.File;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * PDF转Word、Excel、PowerPoint、TXT：上传PDF和目标格式，得到token(AliPdfToOtherResult)，
 * 再用token查询进度: {"code":10000,"result":{"status":"Done","fileurl":"..."}}
 */
public class FileUploadUtil {

    private static FileUploadUtil instance;

    private OkHttpClient mHttpClient = new OkHttpClient();

    /**
     * synchronized so that two threads calling at once still create only one instance.
     */
    public static synchronized FileUploadUtil getInstance() {
        if (instance == null) {
            instance = new FileUploadUtil();
        }
        return instance;
    }

    /**
     * Read on every call from the string resource, so it needs the application context set up by
     * MyApp.
     */
    private String getBaseUrl() {
        return MyApp.getContext().getString(R.string.cloud_service_base_url);
    }

    // targetType: docx、xlsx、pptx、txt
    public void requestPDFConversion(File pdfFile, String targetType, Callback callback) {
        // A multipart form with two parts, type and file; OkHttp reads the PDF from disk only when
        // the request is sent.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", targetType)
                .addFormDataPart("file", pdfFile.getName(), RequestBody.create(MediaType.get("application/pdf"), pdfFile))
                .build();
        Request request = new Request.Builder().url(getBaseUrl() + "pdf/convert").post(body).build();
        mHttpClient.newCall(request).enqueue(callback);
    }

    public void requestQueryResult(String token, Callback callback) {
        // addQueryParameter encodes the token for the URL; HttpUrl.get throws
        // IllegalArgumentException if the base URL is not a valid http or https URL.
        HttpUrl url = HttpUrl.get(getBaseUrl() + "pdf/query").newBuilder().addQueryParameter("token", token).build();
        mHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
