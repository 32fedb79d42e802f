/*
 * Downloads a URL asynchronously through one shared OkHttpClient. The response body is written
 * into saveDir under the last path segment of the requested URL. Progress, success and failure
 * reach the listener on OkHttp's callback thread, not the main thread. A non-success status, a
 * network failure or a write error each ends in onDownloadFailed, and onDownloadSuccess is not
 * called afterwards.
 */
package com.melmeno.scannerpro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载文件到指定目录（文件名取自地址的最后一段），回调下载进度
 */
public class DownloadUtil {

    private static DownloadUtil instance;

    private OkHttpClient mHttpClient = new OkHttpClient();

    /**
     * Lazy creation is synchronized, so concurrent first calls share one instance and one client.
     */
    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void download(String url, final String saveDir, final OnDownloadListener listener) {
        mHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                File dir = new File(saveDir);
                dir.mkdirs();
                HttpUrl httpUrl = call.request().url();
                File file = new File(dir, httpUrl.pathSegments().get(httpUrl.pathSize() - 1));
                // contentLength is -1 when the length is unknown. In that case no progress calls
                // are made, only the final success call.
                long total = body.contentLength();
                long sum = 0;
                byte[] buf = new byte[8192];
                int len;
                try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Progress is a percentage. After 4096 of 8192 bytes: 4096 * 100 /
                            // 8192 = 50. Multiplying in long before dividing keeps the value from
                            // truncating to 0.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    listener.onDownloadFailed();
                    return;
                }
                // Reached only after both streams have closed without an error.
                listener.onDownloadSuccess(file.getAbsolutePath());
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String filePath);

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
