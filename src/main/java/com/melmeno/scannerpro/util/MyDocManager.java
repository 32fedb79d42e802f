/*
 * Keeps an in-memory list of the documents found in the document folder, sorted newest first, and
 * also shares and prints those files. getDocDataList rescans lazily whenever the reload flag is
 * set, and updateAllDataList keeps the existing MyDocData objects for files it already knew.
 * insertDocDataToHead and removeDocData change the list directly without a rescan. Share calls
 * turn files into FileProvider URIs through ShareUtil and open the system chooser. Printing hands
 * PDFs straight to the system print service and first converts other types to PDF on a background
 * thread. The list methods all lock the singleton, so a scan and an edit cannot interleave.
 */
package com.melmeno.scannerpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.MimeTypeMap;

import com.melmeno.scannerpro.data.MyDocData;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.ExcelToPdf;
import com.scanlibrary.util.PdfUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文档库: ScanConstants.ALL_DOC_FILE_PATH 中的 pdf/txt/xlsx 文档 (缩略图为同名 .jpg), 最新的在前
 */
public class MyDocManager {

    private static MyDocManager instance;

    private final List<MyDocData> docDataList = new ArrayList<>();
    /**
     * Starts true, so the first getDocDataList scans the disk.
     */
    private boolean needReloadAllSDCardDocData = true;
    /**
     * The document the edit screens are working on, shared between screens through the singleton.
     */
    private MyDocData currentEditDoc;

    public static synchronized MyDocManager getInstance() {
        if (instance == null) {
            instance = new MyDocManager();
        }
        return instance;
    }

    public synchronized List<MyDocData> getDocDataList() {
        if (needReloadAllSDCardDocData) {
            updateAllDataList(true);
        }
        // A copy is returned so callers can neither change the cached list nor be disturbed by
        // later edits to it.
        return new ArrayList<>(docDataList);
    }

    /**
     * 重新扫描文档目录; isForce 为 false 时只在需要重新加载时扫描
     */
    public synchronized void updateAllDataList(boolean isForce) {
        if (!isForce && !needReloadAllSDCardDocData) {
            return;
        }
        // Maps absolute paths to the old objects, so a rescan keeps any state already held in them
        // instead of rebuilding them.
        Map<String, MyDocData> known = new HashMap<>();
        for (MyDocData docData : docDataList) {
            known.put(docData.getDocFile().getAbsolutePath(), docData);
        }
        docDataList.clear();
        File[] files = new File(ScanConstants.ALL_DOC_FILE_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                // Directories, and files that PdfUtils does not accept as PDF, text or Excel, are
                // left out of the list.
                if (!file.isFile() || !(PdfUtils.isPdfFile(file) || PdfUtils.isTxtFile(file) || PdfUtils.isExcelFile(file))) {
                    continue;
                }
                MyDocData docData = known.get(file.getAbsolutePath());
                if (docData == null) {
                    // Only the last extension is removed: report.v2.pdf gets the thumbnail
                    // report.v2.jpg in the same folder.
                    String name = file.getName().substring(0, file.getName().lastIndexOf("."));
                    docData = new MyDocData(file, new File(file.getParent(), name + ".jpg"));
                }
                docDataList.add(docData);
            }
        }
        // Newest modification time first; Collections.sort is stable, so files with equal times
        // keep the order listFiles gave them.
        Collections.sort(docDataList, new Comparator<MyDocData>() {
            @Override
            public int compare(MyDocData d1, MyDocData d2) {
                return Long.compare(d2.getDocFile().lastModified(), d1.getDocFile().lastModified());
            }
        });
        // Cleared only after a finished scan, so a later non-forced call does nothing until the
        // flag is set again.
        needReloadAllSDCardDocData = false;
    }

    public synchronized void setNeedReloadAllSDCardDocData(boolean needReload) {
        needReloadAllSDCardDocData = needReload;
    }

    /**
     * Any entry for the same file is removed first, so the document appears once and at index 0;
     * the rest of the list is not re-sorted.
     */
    public synchronized void insertDocDataToHead(MyDocData docData) {
        removeFromList(docData);
        docDataList.add(0, docData);
    }

    /**
     * 从列表中移除, 并删除磁盘上的文档, 缩略图和每页原图
     */
    public synchronized void removeDocData(MyDocData docData) {
        // A null argument does nothing, so callers need not check first.
        if (docData == null) {
            return;
        }
        removeFromList(docData);
        docData.delete();
    }

    private void removeFromList(MyDocData docData) {
        // Walks backwards so that removing an element does not skip the one after it. Entries
        // match on File.equals, i.e. on path, not on object identity.
        for (int i = docDataList.size() - 1; i >= 0; i--) {
            if (docDataList.get(i).getDocFile().equals(docData.getDocFile())) {
                docDataList.remove(i);
            }
        }
    }

    public synchronized void setCurrentEditDoc(MyDocData docData) {
        currentEditDoc = docData;
    }

    public synchronized MyDocData getCurrentEditDoc() {
        return currentEditDoc;
    }

    public void shareDocFile(Activity activity, MyDocData docData) {
        shareFile(activity, docData.getDocFile());
    }

    public void sharePdfDoc(Activity activity, MyDocData docData) {
        shareFile(activity, docData.getDocFile());
    }

    public void sharePdf(Activity activity, File pdf) {
        share(activity, Collections.singletonList(pdf), "application/pdf");
    }

    public void shareJpg(Activity activity, File jpg) {
        share(activity, Collections.singletonList(jpg), "image/jpeg");
    }

    public void shareMultiJpegFiles(Activity activity, List<File> jpgs) {
        share(activity, jpgs, "image/jpeg");
    }

    public void shareMultiFiles(Activity activity, List<File> files) {
        share(activity, files, "*/*");
    }

    public void shareFile(Activity activity, File file) {
        share(activity, Collections.singletonList(file), getMimeType(file));
    }

    public void shareNormalFile(Activity activity, File file) {
        shareFile(activity, file);
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf(".") + 1).toLowerCase());
        return mimeType == null ? "*/*" : mimeType;
    }

    private void share(Activity activity, List<File> files, String mimeType) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(ShareUtil.getFileUri(activity, mimeType, file));
        }
        Intent intent;
        // A single file is sent with ACTION_SEND and one stream extra; any other count, an empty
        // list included, uses ACTION_SEND_MULTIPLE with a list of URIs.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        // Without this flag the receiving app could not open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, AppUtils.getAppName(activity)));
    }

    /**
     * 用系统打印服务打印 PDF; 表格文档 (xlsx) 先转换成 PDF
     */
    public void printPdf(final Activity activity, final File file) {
        // A PDF goes straight to the printer; any other file is first converted by ExcelToPdf off
        // the UI thread.
        if (PdfUtils.isPdfFile(file)) {
            print(activity, file);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = file.getName().substring(0, file.getName().lastIndexOf("."));
                final String pdfPath = ExcelToPdf.getPdf(activity, file, name);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null path means the conversion failed, and then nothing is printed and
                        // nothing is reported.
                        if (pdfPath != null) {
                            print(activity, new File(pdfPath));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The adapter sends the finished PDF unchanged. Layout only reports document info, and onWrite
     * copies the whole file whatever pages were asked for, then reports ALL_PAGES.
     */
    private void print(Activity activity, final File pdf) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(pdf.getName(), new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                // A cancelled layout has to be reported through onLayoutCancelled, or the print
                // framework keeps waiting.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // Passing true tells the framework the content has changed, so it asks for a fresh
                // write after each layout.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                try (InputStream in = new FileInputStream(pdf);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    // Any read or write error ends the job through onWriteFailed with the
                    // exception's message.
                    callback.onWriteFailed(e.getMessage());
                }
            }
        }, null);
    }
}
