/*
 * Downloads an update package on a background thread and hands it to the system installer.
 * downLoadApkRunnable builds a versioned file path under the app's downloads folder and reuses an
 * .apk already finished for that version. Otherwise it streams the URL into a .tmp file and
 * reports progress and status through DownloadAndInstallCallback. It renames the .tmp file to .apk
 * only when its size matches the server's length. installApk then launches an ACTION_VIEW intent
 * for the package, and the status constants are the values passed to onDownloadStatusChanged.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * apk 下载和安装
 */

public class ApkUtil {
    // 0下载未成功，1下载中，2下载完成，3准备安装
    public static final int DOWN_NOSDCARD = 0;
    public static final int DOWN_UPDATE = 1;
    public static final int DOWN_OVER = 2;
    public static final int HANDLE_UPDATE = 3;

    /**
     * Returns false without launching anything when the file is missing; otherwise it starts the
     * installer and returns true, so true means the intent was sent, not that installation
     * finished.
     */
    public static boolean installApk(Context context, String filePath) {
        File f = new File(filePath);
        if (!f.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f); //通过FileProvider 创建一个content类型的Uri
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(f);
            // NEW_TASK lets startActivity work from a context that is not an Activity, such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);

        return true;
    }

    /**
     * 下载apk文件并安装apk
     *
     * @param context              上下文
     * @param url                  服务器下载的地址;
     * @param downloadAndInstallCallback 下载状态回调
     */
    public static void downLoadApkRunnable(final Context context, final String url, final String versionCode, final DownloadAndInstallCallback downloadAndInstallCallback) {
        // Runs the whole download on its own thread; the fields hold per-run paths and size text,
        // and apkFilePath stays empty when no mounted storage is found.
        Runnable downLoadRun = new Runnable() {
            private String savePath = "";
            private String apkFilePath = "";
            private String tmpFilePath = "";
            private String apkFileSize;
            private String tmpFileSize;
            private int progress;

            @Override
            public void run() {
                try {
                    // Putting versionCode in both names keeps each version's files apart, e.g.
                    // versionCode "12" gives camscan_12.apk and camscan_12.tmp.
                    String apkName = "camscan_" + versionCode + ".apk";
                    String tmpApk = "camscan_" + versionCode + ".tmp";
                    // 判断是否挂载了sd卡
                    String storageState = Environment.getExternalStorageState();
                    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                        if (TbFilesUtils.isExternalStorageWritable()) {
                            savePath = TbFilesUtils.getPrivateAlbumStorageFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "/camscan_scannerpro/update/");
                        }
                        //文件保存路径
                        File file = new File(savePath);
                        if (!file.exists()) {
                            //创建文件
                            file.mkdirs();
                        }
                        apkFilePath = savePath + apkName;
                        tmpFilePath = savePath + tmpApk;
                    }
                    //没有挂载SD卡，无法下载文件
                    if (apkFilePath == null || apkFilePath == "") {
                        // DOWN_NOSDCARD doubles as the general failure code: it is also sent when
                        // the size check or rename fails and for URL and I/O exceptions.
                        downloadAndInstallCallback.onDownloadStatusChanged(DOWN_NOSDCARD);
                        return;
                    }

                    // A finished .apk for this version is installed at once without downloading,
                    // so an earlier complete download is reused.
                    File ApkFile = new File(apkFilePath);
                    // 是否已下载更新文件
                    if (ApkFile.exists()) {
                        // 安装文件
                        installApk(context, apkFilePath);
                        downloadAndInstallCallback.onDownloadStatusChanged(DOWN_OVER);
                    } else {
                        File tmpFile = new File(tmpFilePath);
                        // FileOutputStream truncates any .tmp file left by an earlier interrupted
                        // run, so each download starts from byte zero.
                        FileOutputStream fos = new FileOutputStream(tmpFile);

                        URL tmpurl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) tmpurl.openConnection();
                        conn.connect();
                        //获取文件大小
                        int length = conn.getContentLength();
                        //创建输入流
                        InputStream is = conn.getInputStream();

                        int count = 0;
                        byte buf[] = new byte[1024];
                        DecimalFormat df = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
                        // Example: a content length of 5,242,880 bytes gives 5242880 / 1024 / 1024
                        // = 5.00, shown as "5.00MB"; tmpFileSize is formatted the same way as
                        // bytes arrive.
                        apkFileSize = df.format(((float) length / 1024 / 1024)) + "MB";//format 返回的是字符串

                        // Each pass reads up to 1024 bytes, reports progress and DOWN_UPDATE
                        // before checking for end of stream, then writes the chunk; with length
                        // 5,242,880 and count 2,621,440, progress is (2621440 / 5242880) * 100 =
                        // 50.
                        do {
                            //循环读取
                            int numread = is.read(buf);
                            count += numread;
                            tmpFileSize = df.format(((float) count / 1024 / 1024)) + "MB";
                            //更新进度
                            progress = (int) (((float) count / length) * 100);
                            // 文件更新进度
                            downloadAndInstallCallback.onDownloadProgress(progress);
                            // 更新中
                            downloadAndInstallCallback.onDownloadStatusChanged(DOWN_UPDATE);

                            if (numread <= 0) {
                                // 流提前结束（文件不完整）时不改名、不安装
                                boolean result = (length < 0 || tmpFile.length() == length) && tmpFile.renameTo(ApkFile);
                                if (result) {
                                    // 安装文件
                                    installApk(context, apkFilePath);
                                    // 下载完成
                                    downloadAndInstallCallback.onDownloadStatusChanged(DOWN_OVER);
                                } else {
                                    downloadAndInstallCallback.onDownloadStatusChanged(DOWN_NOSDCARD);
                                }
                                break;
                            }
                            fos.write(buf, 0, numread);
                        } while (!downloadAndInstallCallback.IsIntercept());//被拦截时停止下载.

                        // Reached after end of stream or when IsIntercept returns true; an
                        // intercepted download leaves a partial .tmp file that is not renamed and
                        // is overwritten on the next attempt.
                        fos.close();
                        is.close();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    downloadAndInstallCallback.onDownloadStatusChanged(DOWN_NOSDCARD);
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadAndInstallCallback.onDownloadStatusChanged(DOWN_NOSDCARD);
                }
            }
        };
        // 线程开始下载
        Thread thread = new Thread(downLoadRun);
        thread.start();
    }

    /**
     * 下载apk文件的状态的回调接口
     */
    public interface DownloadAndInstallCallback {
        /**
         * 当前下载文件的进度
         */
        public void onDownloadProgress(int progress);

        /**
         * 是否拦截下载
         */
        public boolean IsIntercept();

        /**
         * 当前下载文件的状态
         */
        public void onDownloadStatusChanged(int status);
    }

}
