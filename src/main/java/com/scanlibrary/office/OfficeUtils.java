package com.scanlibrary.office;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统文件选择器，选择结果转成本地文件，PDF页面渲染成图片
 */
public class OfficeUtils {

    private static final int PAGE_BITMAP_WIDTH = BitmapUtils.A4_DEFAULT_BITMAP_WIDTH; //与A4默认宽度一致
    /**
     * Thumbnail width in pixels. The height follows each page's aspect ratio.
     */
    private static final int THUMBNAIL_WIDTH = 360;

    public static void openDirChooseSinglePDF(Activity activity, int requestCode) {
        openDirChooseSingleFile(activity, requestCode, "application/pdf");
    }

    public static void openDirChooseSingleTXT(Activity activity, int requestCode) {
        openDirChooseSingleFile(activity, requestCode, "text/plain");
    }

    public static void openDirChooseSingleDocx(Activity activity, int requestCode) {
        openDirChooseSingleFile(activity, requestCode,
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    public static void openDirChooseSingleXLSAndXLSX(Activity activity, int requestCode) {
        openDirChooseSingleFile(activity, requestCode, "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    public static void openDirChooseSinglePPTX(Activity activity, int requestCode) {
        openDirChooseSingleFile(activity, requestCode,
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    private static void openDirChooseSingleFile(Activity activity, int requestCode, String... mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * file:// 直接取路径；content:// 把内容按原文件名复制到缓存目录。失败返回null
     */
    public static String getChooseFileResultPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Any scheme other than content, including file or no scheme at all, is treated as a plain
        // path.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // The last path segment is the fallback name when the provider gives no DISPLAY_NAME.
            String fileName = uri.getLastPathSegment();
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    fileName = cursor.getString(0);
                }
                cursor.close();
            }
            FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
            // getName drops any folder part of the name, so the copy always lands directly in the
            // cache folder. An earlier copy with the same name is overwritten.
            File target = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH, new File(fileName).getName());
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getChooseFileFromStringPath(String path) {
        // A null or empty path gives null, so getChooseFileFromUriPath returns null when the copy
        // fails.
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    public static File getChooseFileFromUriPath(Context context, Uri uri) {
        return getChooseFileFromStringPath(getChooseFileResultPath(context, uri));
    }

    //不带扩展名的文件名
    public static String getFileName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf(".");
        // dot > 0 keeps names that start with a dot whole: ".nomedia" stays ".nomedia", while
        // "scan.v2.pdf" gives "scan.v2".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static Bitmap pdfToBitmapByIndex(int index, File pdf) {
        // index is zero-based. An out-of-range page makes openPage throw, which renderPages
        // catches, so the list is empty and the result is null.
        List<Bitmap> bitmaps = renderPages(pdf, PAGE_BITMAP_WIDTH, index);
        return bitmaps.isEmpty() ? null : bitmaps.get(0);
    }

    public static ArrayList<Bitmap> pdfToBitmapList(File pdf) {
        return renderPages(pdf, PAGE_BITMAP_WIDTH, -1);
    }

    public static ArrayList<Bitmap> pdfToBitmapThumbnailList(Context context, File pdf) {
        return renderPages(pdf, THUMBNAIL_WIDTH, -1);
    }

    public static Bitmap pdfPageToThunbNail(File pdf, int index) {
        List<Bitmap> bitmaps = renderPages(pdf, THUMBNAIL_WIDTH, index);
        return bitmaps.isEmpty() ? null : bitmaps.get(0);
    }

    public static Bitmap pdfFirstPageThunbNail(File pdf) {
        return pdfPageToThunbNail(pdf, 0);
    }

    /**
     * 选中的页面保存为 outDir/<pdf名>_<页码>.jpg
     */
    public static List<File> pdfToJpegListTemp(String pdfPath, String outDir, List<Integer> pages) {
        List<File> files = new ArrayList<>();
        // Pages whose rendering or saving fails are skipped, so the result can be shorter than
        // pages. It keeps the order of pages.
        for (int page : pages) {
            File file = pdfToJpegByPageTemp(pdfPath, outDir, page);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    public static File pdfToJpegByPageTemp(String pdfPath, String outDir, int page) {
        Bitmap bitmap = pdfToBitmapByIndex(page, new File(pdfPath));
        if (bitmap == null) {
            return null;
        }
        FileUtils.checkAndCreateDirectory(outDir);
        // The file name uses one-based page numbers: index 2 of /x/report.pdf gives
        // outDir/report_3.jpg.
        File file = new File(outDir, getFileName(pdfPath) + "_" + (page + 1) + ".jpg");
        boolean saved = BitmapUtils.saveBitmapToLocal(file.getAbsolutePath(), bitmap);
        // The bitmap is recycled once the save has been tried, whether it succeeded or not.
        BitmapUtils.recycleBitmap(bitmap);
        return saved ? file : null;
    }

    /**
     * 保存到相册(DCIM)，返回图片的文件路径，失败返回null
     */
    public static String saveBitmapToGallery(Activity activity, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        FileUtils.checkAndCreateDirectory(dir.getAbsolutePath());
        // The timestamped name keeps earlier gallery pictures from being overwritten.
        String path = new File(dir, "scanner_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        if (!BitmapUtils.saveBitmapToLocal(path, bitmap)) {
            return null;
        }
        // Asks the media scanner to index the new file so gallery apps list it. With a null
        // callback, nothing waits for the scan to finish.
        MediaScannerConnection.scanFile(activity, new String[]{path}, new String[]{"image/jpeg"}, null);
        return path;
    }

    //index < 0 时渲染所有页面；页面按宽度width等比缩放，白色背景
    private static ArrayList<Bitmap> renderPages(File pdf, int width, int index) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
            try {
                // A negative index renders pages 0 to count - 1; otherwise only the page at index
                // is rendered.
                int start = index < 0 ? 0 : index;
                int end = index < 0 ? renderer.getPageCount() : index + 1;
                for (int i = start; i < end; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    try {
                        // The height keeps the page's aspect ratio: a 595 x 842 page at width 360
                        // gives 842 * 360 / 595 = 509.4, truncated to 509.
                        int height = (int) ((float) page.getHeight() * width / page.getWidth());
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // Filling with white first means areas the page leaves unpainted come out
                        // white rather than transparent.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        bitmaps.add(bitmap);
                    } finally {
                        page.close();
                    }
                }
            } finally {
                renderer.close();
            }
        } catch (Exception e) {
            // Pages rendered before the error are still returned, so a bad page or file gives a
            // shorter or empty list.
            e.printStackTrace();
        }
        return bitmaps;
    }
}
