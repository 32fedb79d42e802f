/*
 * Static helpers for the document scanner's files. They identify file types by extension. They
 * build PDFs from bitmaps, image URLs, text and mixed PdfBrick lists with iText, merge PDFs and
 * edit a PDF's pages. Page edits render each existing page to a JPEG image with Android's
 * PdfRenderer, write a new PDF into the cache directory, then delete the original and rename the
 * new file onto its path. Other helpers encrypt a PDF with PDFBox, export selected pages to PDF or
 * DOCX, and keep per-page JPEGs named name_original_N.jpg whose N must stay consecutive from 0.
 * Two static fields hold a PDF/JPG pair shared by all callers.
 */
package com.scanlibrary.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.scanlibrary.data.PdfBrick;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.CustomXWPFDocument;
import com.scanlibrary.office.DocxUtils;
import com.scanlibrary.office.OfficeUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.PDEncryption;
import com.tom_roush.pdfbox.pdmodel.encryption.SecurityHandler;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardSecurityHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every member is static, so the two File fields below are process-wide and shared between all
 * callers and threads.
 */
public class PdfUtils {
    /**
     * Pattern used by getPdfFileLastModifiedTime; a new SimpleDateFormat is built from it on each
     * call, so no formatter instance is shared.
     */
    private static final String mformatType = "yyyy/MM/dd HH:mm:ss";
    /**
     * Set together with jpgFile only by setCurrentOCRFiles and read back through getPdfFile; null
     * until that setter is first called.
     */
    private static File pdfFile;
    private static File jpgFile;

    /**
     * Opens the file with iText and no password; only a BadPasswordException counts as encrypted.
     * Any other failure, such as a missing or damaged file, is logged and reported as not
     * encrypted.
     */
    public static boolean isPdfEncrypted(File file) {
        try {
            // The reader is used only as a probe and is closed at once; no page content is read.
            PdfReader reader = new PdfReader(file.getAbsolutePath());
            reader.close();
        } catch (BadPasswordException e) {
            Log.e("PdfUtils", file.getAbsolutePath() + " is encrypted.");
            return true;
        } catch (Exception e) {
            Log.e("PdfUtils", file.getAbsolutePath() + " is Exception.");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads inputFile with PDFBox, applies owner and user passwords plus restricted permissions,
     * and saves an encrypted copy; the input file itself is not rewritten. Returns the new File,
     * or null if loading, encrypting or saving throws.
     */
    public static File encryptPDFFile(File inputFile, String fileName, String oPassword, String uPassword) {
        File result = null;
        try {
            // The output name is fileName plus ".pdf" inside ALL_DOC_FILE_PATH, so an existing
            // document with that name is overwritten by the save below.
            String fileAbsolutePath = ScanConstants.ALL_DOC_FILE_PATH + "/" + fileName + ".pdf";
            // Loading an existing document
            PDDocument document = PDDocument.load(inputFile);
            // Creating access permission object
            AccessPermission accessPermission = new AccessPermission();
            // Only content extraction and modification are switched off; every other permission
            // keeps the default value of a new AccessPermission.
            accessPermission.setCanExtractContent(false);
            accessPermission.setCanModify(false);
            // 创建保护策略并将密码和权限赋予到保护策略上
            StandardProtectionPolicy spp = new StandardProtectionPolicy(oPassword, uPassword, accessPermission);
            spp.setEncryptionKeyLength(128); // AES-128, not the 40-bit RC4 default; iText 5 (isPdfEncrypted) reads no AES-256
            spp.setPreferAES(true);
            // The handler is prepared for this document before the encryption dictionary is
            // attached, and the dictionary must be in place before save, because PDFBox applies
            // the encryption while writing.
            SecurityHandler sh = new StandardSecurityHandler(spp);
            sh.prepareDocumentForEncryption(document);
            PDEncryption encryption = new PDEncryption();
            encryption.setSecurityHandler(sh);
            document.setEncryptionDictionary(encryption); // 设置加密字典
            document.save(fileAbsolutePath);
            // result is assigned only after a successful save, so any exception leaves the method
            // returning null.
            result = new File(fileAbsolutePath);
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Formats the file's last-modified time in the device's default time zone. A missing file
     * reports 0 from lastModified, so it formats as the epoch instead of failing.
     */
    public static String getPdfFileLastModifiedTime(File mFile) {
        Calendar cal = Calendar.getInstance();
        long lasttime = mFile.lastModified();
        SimpleDateFormat formatter = new SimpleDateFormat(mformatType);
        cal.setTimeInMillis(lasttime);
        return formatter.format(cal.getTime());
    }

    /**
     * Matches on the text after the last dot, lower-cased, so "Slides.PPTX" is a pptx file. A name
     * with no dot is compared as a whole, because lastIndexOf returns -1 and the substring then
     * starts at 0.
     */
    public static boolean isPptxFile(File mFile) {
        if (mFile != null) {
            try {
                // Example: "a.b.pptx" gives "pptx", since only the last dot counts; a name ending
                // in a dot gives an empty string, which the isEmpty check rejects.
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType) && fileType.equals("pptx")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isPptxFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True for either spreadsheet extension; the check is on the name only, so the file's contents
     * are never opened.
     */
    public static boolean isXlsAndXlsxFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType)) {
                    if (fileType.equals("xls") || fileType.equals("xlsx")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isXlsAndXlsxFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Accepts "docx" only; the legacy "doc" extension is handled by isDocAndDocxFile below.
     */
    public static boolean isDocxFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType) && fileType.equals("docx")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isDocxFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same extension rule as the other checks, accepting both "doc" and "docx".
     */
    public static boolean isDocAndDocxFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType)) {
                    if (fileType.equals("doc") || fileType.equals("docx")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isDocAndDocxFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Despite its wider name, this accepts only "xlsx"; use isXlsAndXlsxFile to also accept "xls".
     */
    public static boolean isExcelFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType) && fileType.equals("xlsx")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isExcelFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The extension has already been lower-cased, so "scan.PDF" matches through the first
     * comparison. getPdfPageCount depends on this check, and so do the merge and thumbnail paths
     * that call it.
     */
    public static boolean isPdfFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType)) {
                    if (fileType.equals("pdf") || fileType.equals("PDF")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isPdfFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Extension check only; the text encoding of the file is not examined.
     */
    public static boolean isTxtFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType) && fileType.equals("txt")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isTxtFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Matches "jpg" only; a ".jpeg" name returns false.
     */
    public static boolean isJpgFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType) && fileType.equals("jpg")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isJpgFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Matches "png" only, case-insensitively.
     */
    public static boolean isPngFile(File mFile) {
        if (mFile != null) {
            try {
                String fileType = mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1, mFile.getName().length()).toLowerCase();
                if (!TextUtils.isEmpty(fileType) && fileType.equals("png")) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("PdfUtils", "isPngFile error:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 将 Bitmap 保存为 pdf（缓存目录）
     *
     * @param bitmap
     * @param pdfName
     * @return
     */
    public static File imgTransformPdfKeepImgSizeTemp(final Bitmap bitmap, final String pdfName) {
        // Same one-page conversion as imgTransformPdfKeepImgSize, but it writes to
        // PDF_AND_JPG_CACHE_PATH instead of the documents folder.
        String pdfFileName = pdfName + ".pdf";
        Document document = new Document();
        File targetFile;
        try {
            File pdfDir = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH);
            if (!pdfDir.exists()) {
                // mkdir creates only the last path element, so the parent of the cache directory
                // must already exist.
                pdfDir.mkdir();
            }
            targetFile = new File(pdfDir, pdfFileName);
            FileUtils.checkAndCreateNewFile(targetFile);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 100 and handed to iText as bytes; any
            // alpha channel is dropped by the JPEG encoding.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            document.open();
            // A page size set after open applies to the next page, which is why newPage follows
            // it. The page is as many points as the bitmap has pixels, for example 1000 x 1400
            // pixels gives a 1000 x 1400 point page.
            document.setPageSize(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
            document.newPage();
            // Placing the image at the origin and fitting it to the page's own size makes the
            // image cover the page exactly, with no margins.
            image.setAbsolutePosition(0, 0);
            image.setAlignment(Image.MIDDLE);
            image.scaleToFit(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
            document.add(image);
        } catch (Exception e) {
            targetFile = null;
            e.printStackTrace();
        } finally {
            // Closing in finally flushes the PDF on success and releases the writer on failure; a
            // failure still returns null.
            document.close();
        }
        return targetFile;
    }

    /**
     * 将 Bitmap 保存为 pdf
     *
     * @param bitmap
     * @param pdfName
     * @return
     */
    public static File imgTransformPdfKeepImgSize(final Bitmap bitmap, final String pdfName) {
        // Writes a single-page PDF into ALL_DOC_FILE_PATH whose page matches the bitmap's pixel
        // size, and returns the file or null on any exception.
        String pdfFileName = pdfName + ".pdf";
        Document document = new Document();
        File targetFile;
        try {//save file to the specific path
            File pdfDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
            if (!pdfDir.exists()) {
                pdfDir.mkdir();
            }

            targetFile = new File(pdfDir, pdfFileName);
            // FileUtils.checkAndCreateNewFile runs before the writer opens its stream on the same
            // path.
            FileUtils.checkAndCreateNewFile(targetFile);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            document.open();
            // The page size has to be set before newPage; otherwise the image would land on a
            // default A4 page.
            document.setPageSize(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
            document.newPage();
            image.setAbsolutePosition(0, 0);
            image.setAlignment(Image.MIDDLE);
            image.scaleToFit(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
            document.add(image);
        } catch (Exception e) {
            targetFile = null;
            e.printStackTrace();
        } finally {
            document.close();
        }
        return targetFile;
    }

    /**
     * 将 Bitmap 保存为 A4 大小的 pdf
     *
     * @param bitmap
     * @param pdfName
     * @return
     */
    public static File imgTransformPdfKeepA4Size(final Bitmap bitmap, final String pdfName) {
        // Unlike the two methods above, the page is fixed at A4 with zero margins, and the image
        // is scaled down or up to fit inside it while keeping its aspect ratio.
        String pdfFileName = pdfName + ".pdf";
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);
        File targetFile;
        try {//save file to the specific path
            File pdfDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
            if (!pdfDir.exists()) {
                pdfDir.mkdir();
            }

            targetFile = new File(pdfDir, pdfFileName);
            FileUtils.checkAndCreateNewFile(targetFile);
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            document.open();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            image.setAlignment(Image.MIDDLE);
            // scaleToFit keeps proportions. A 2000 x 1000 image is scaled by 595/2000, so it spans
            // the full A4 width and about 298 points of height.
            image.scaleToFit(new Rectangle(PageSize.A4));
            // There is no absolute position here, so the image flows from the top of the page and
            // MIDDLE centres it horizontally.
            document.add(image);
        } catch (Exception e) {
            targetFile = null;
            e.printStackTrace();
        } finally {
            document.close();
        }
        return targetFile;
    }

    /**
     * 将多张图片保存为 A4 大小的 pdf，每张图片一页
     *
     * @param pic_paths 图片的 URL
     * @param name      目标 pdf 路径
     */
    public static void imgTransformPdfKeepA4Size(final String[] pic_paths, final String name) {
        // Writes one A4 page per image into the exact path given by name; the method returns
        // nothing, and a failure is only logged.
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);
        try {//save file to the specific path
            File targetFile = new File(name);
            FileUtils.checkAndCreateNewFile(targetFile);
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            document.open();
            for (int i = 0; i < pic_paths.length; i++) {
                // Each entry must be a URL string with a scheme, for example one starting with
                // "file:". new URL rejects a plain path without a protocol, and that exception
                // ends the loop.
                Image image = Image.getInstance(new URL(pic_paths[i]));
                image.scaleToFit(new Rectangle(PageSize.A4));
                document.add(image);
                // A new page is started after every image, so image i is on page i + 1.
                document.newPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            document.close();
        }
    }


    /**
     * 将文本转换为pdf
     *
     * @param fileText
     * @param pdfName
     * @return
     */
    public static File textTransformPdf(String fileText, final String pdfName) {
        // pdfName 文件名
        String pdfFileName = pdfName + ".pdf";
        // step 1: 处理输出目标
        Document document = new Document();
        // Unlike the image methods, targetFile is not reset on failure, so the path is returned
        // even if writing the text threw.
        File targetFile = null;
        try {//save file to the specific path
            // The text PDF goes to the cache directory, not the documents folder.
            File pdfDir = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH);
            if (!pdfDir.exists()) {
                pdfDir.mkdir();
            }
            targetFile = new File(pdfDir, pdfFileName);
            FileUtils.checkAndCreateNewFile(targetFile);
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            // step 2: 文件写入
            document.open();
            // step 3: 设置部分
            document.setPageCount(1);
            // step 4: 添加内容

            document.add(new Paragraph(fileText, setChineseFont()));
            // close is reached only on success; the catch below just logs the exception.
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return targetFile;
    }

    /**
     * Takes the workbook as Base64 text, decodes it with Base64.DEFAULT and writes the raw bytes
     * to fileName plus ".xlsx" in ALL_DOC_FILE_PATH.
     */
    public static File excelTransformXlsxFile(String fileText, final String fileName) {
        File fileDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        File targetFile = new File(fileDir, fileName + ".xlsx");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            // Invalid Base64 makes decode throw IllegalArgumentException, which the catch turns
            // into a null return; an empty string produces an empty file.
            fileOutputStream.write(Base64.decode(fileText.getBytes(), Base64.DEFAULT));
            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (Exception e) {
            Log.e("textTransformTxtFile", "Error on write File:" + e);
            return null;
        }
        return targetFile;
    }

    /**
     * Writes the trimmed content as UTF-8 to fileName plus ".txt" in ALL_DOC_FILE_PATH, replacing
     * any file with that name, and returns null on any write error.
     */
    public static File textTransformTxtFile(String fileContent, final String fileName) {
        File fileDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        File targetFile = new File(fileDir, fileName + ".txt");

        try {
            FileOutputStream fos = new FileOutputStream(targetFile);
            OutputStreamWriter outSteam = new OutputStreamWriter(fos, "utf-8");
            // trim removes leading and trailing whitespace, blank lines included, so the saved
            // text may be shorter than the input.
            outSteam.write(fileContent.trim());
            // Closing the writer flushes its buffered characters to fos; without it the file could
            // be left short.
            outSteam.close();
            fos.close();
        } catch (Exception e) {
            Log.e("textTransformTxtFile", "Error on write File:" + e);
            return null;
        }
        return targetFile;
    }

    /**
     * 根据多个pdf文件合成一份pdf文件
     *
     * @param fileList 文件
     * @param pdfName  pdf文件名称
     * @return 如果成功，则返回pdf文件对象，否则为null
     */
    public static File mergePdfByPdfFiles(final List<File> fileList, final String pdfName) {
        // Merges by rasterising: each page of each input is rendered to a bitmap and written as a
        // full-page JPEG. The text in the source files is therefore not carried over into the
        // result.
        String pdfFileName = pdfName + ".pdf";
        Document document = new Document();
        File targetFile;
        try {
            File fileDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            targetFile = new File(fileDir, pdfFileName);
            FileUtils.checkAndCreateNewFile(targetFile);
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            document.open();
            for (File pdfFile : fileList) {
                // getPdfPageCount returns 1 for a missing, non-".pdf" or unreadable file, so such
                // an entry still gets one attempt at page 0.
                int pageCount = getPdfPageCount(pdfFile);
                for (int i = 0; i < pageCount; i++) {
                    // The rendered bitmap fixes the output page size; any exception here aborts
                    // the whole merge and returns null.
                    Bitmap bitmap = OfficeUtils.pdfToBitmapByIndex(i, pdfFile);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    Image image = Image.getInstance(stream.toByteArray());
                    document.setPageSize(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
                    document.newPage();
                    image.setAbsolutePosition(0, 0);
                    image.setAlignment(Image.MIDDLE);
                    image.scaleToFit(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
                    document.add(image);
                    // Each bitmap is recycled once its JPEG bytes are in iText, so only one page
                    // bitmap is held at a time.
                    BitmapUtils.recycleBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            targetFile = null;
            e.printStackTrace();
        } finally {
            document.close();
        }
        return targetFile;
    }

    /**
     * 根据多个jpeg文件合成一份pdf文件
     *
     * @param fileList 文件路径
     * @param pdfName  pdf文件名称
     * @return 如果成功，则返回pdf文件对象，否则为null
     */
    public static File mergePdfByJpegFiles(final List<String> fileList, final String pdfName) {
        // fileList holds image paths. Each file is decoded and resized by
        // BitmapUtils.getBitmapFromFileAndResizeToA4, and then becomes one page of exactly that
        // bitmap size.
        String pdfFileName = pdfName + ".pdf";
        Document document = new Document();
        File targetFile;
        try {
            File fileDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            targetFile = new File(fileDir, pdfFileName);
            FileUtils.checkAndCreateNewFile(targetFile);
            PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            document.open();
            for (int i = 0; i < fileList.size(); i++) {
                // A file that cannot be decoded fails at the compress call below, and the catch
                // turns that into a null result for the whole merge.
                Bitmap bitmap = BitmapUtils.getBitmapFromFileAndResizeToA4(new File(fileList.get(i)));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                document.setPageSize(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
                document.newPage();
                image.setAbsolutePosition(0, 0);
                image.setAlignment(Image.MIDDLE);
                image.scaleToFit(new Rectangle(bitmap.getWidth(), bitmap.getHeight()));
                document.add(image);
                BitmapUtils.recycleBitmap(bitmap);
            }
        } catch (Exception e) {
            targetFile = null;
            e.printStackTrace();
        } finally {
            document.close();
        }
        return targetFile;
    }

    /**
     * 获取 pdf文件对象的页数
     *
     * @param pdf
     * @return
     */
    public static int getPdfPageCount(File pdf) {
        // A count of 1 is returned for a null, missing or non-".pdf" file, and also when
        // PdfRenderer cannot open it. Callers therefore never receive 0 from these fallback paths.
        if (pdf != null && pdf.exists() && isPdfFile(pdf)) {
            try {
                // The renderer is closed in the inner finally even though the count is returned
                // from inside the try.
                PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
                try {
                    return renderer.getPageCount();
                } finally {
                    renderer.close();
                }
            } catch (Exception e) {
                Log.e("", "getDocPageCount error filename = " + pdf.getName());
                e.printStackTrace();
                return 1;
            }
        }
        return 1;
    }

    /**
     * Builds one PDF in ALL_DOC_FILE_PATH from a mixed list, where each PdfBrick adds PDF pages, a
     * picture or a paragraph according to its format. Returns null only for a null list. Once the
     * target path is set, a later failure is logged and the same File is still returned.
     */
    public static File mergeMultiPdfByTxt(final List<PdfBrick> pdfs, final String fileName) {
        if (pdfs == null) {
            return null;
        }
        Document document = new Document();
        File targetFile = null;
        try {
            File pdfDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
            if (!pdfDir.exists()) {
                pdfDir.mkdir();
            }
            targetFile = new File(pdfDir, fileName + ".pdf");
            FileUtils.checkAndCreateNewFile(targetFile);
            // 创建PdfWriter对象
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(targetFile));
            // 打开文档
            document.open();
            // 直接内容
            PdfContentByte unDerContent = writer.getDirectContent();
            for (PdfBrick pdf : pdfs) {
                // Bricks are added in list order, so the output follows the order of the input
                // list.
                bricking(pdf, document, writer, unDerContent);
            }
            // 关闭document
            document.close();
        } catch (Exception e) {
            // 判断文档是否打开,若已打开则关闭
            if (document.isOpen()) {
                document.close();
            }
            Log.e("mergeMultiPdf", "pdf combine error：" + e.getLocalizedMessage());
        }
        return targetFile;
    }

    /**
     * Adds one brick to the open document. PDF bytes are imported page by page as templates at the
     * origin of fresh pages. Picture bytes become an image scaled to 530 points wide. A STRING
     * brick with non-empty words becomes a 16-point bold CJK paragraph. A brick of any other
     * format, or a STRING brick with empty words, adds nothing.
     */
    private static void bricking(PdfBrick pdf, Document document,
                                 PdfWriter writer, PdfContentByte unDerContent)
            throws IOException, DocumentException {
        // PDF格式
        if (PdfBrick.Format.PDF.equals(pdf.getFormat())) {
            // 获取PDF文档数据
            PdfReader reader = new PdfReader(pdf.getBytes());
            // 假设你有N页内容需要合并，那么添加N+1次空白页
            document.newPage();
            // 将指定的页添加到底层内容中
            for (int i = 0; i < reader.getNumberOfPages(); i++) {
                // iText pages are 1-based, so loop index i imports page i + 1 and stamps it at the
                // bottom-left corner of the new page.
                document.newPage();
                // 添加模版
                unDerContent.addTemplate(writer.getImportedPage(reader, i + 1),
                        0, 0);
            }
        } else if (PdfBrick.Format.PICTURE.equals(pdf.getFormat())) {// 图片格式
            // The picture goes into the normal text flow, after whatever was last added; no
            // newPage is forced for it.
            Image img;
            // 获取图片数据
            img = Image.getInstance(pdf.getBytes());
            // 调整图片大小
            compressPicture(img);
            // 添加图片
            document.add(img);

        } else if (PdfBrick.Format.STRING.equals(pdf.getFormat())
                && !TextUtils.isEmpty(pdf.getWords())) {
            // 创建字体
            BaseFont bfChinese = BaseFont.createFont("STSong-Light",
                    "UniGB-UCS2-H", false);
            // 设置指定字体
            Font fontChinese = new Font(bfChinese, 16, Font.BOLD);
            // 创建文本
            Paragraph para = new Paragraph(pdf.getWords(), fontChinese);
            // 追加新一页
            document.newPage();
            // The paragraph always starts on a new page rather than continuing after the previous
            // brick.
            document.newPage();
            document.add(para);
        }
    }

    /**
     * 格式化图片，使图片适合A4大小
     *
     * @param image 图片对象
     */
    private static void compressPicture(Image image) {
        // The percentage is 530 divided by the image width, times 100, rounded. A 1060-wide image
        // gives 50, so it is drawn 530 points wide. A 265-wide image gives 200 and is enlarged to
        // the same width.
        int widthPercent = Math.round((float) 530 / image.getWidth()
                * 100);
        image.setAlignment(Image.MIDDLE);
        image.scalePercent(widthPercent);
    }

    /**
     * Creates the non-embedded STSong-Light font with the UniGB-UCS2-H encoding at 12 points.
     * Returns null when font creation throws, for example when that CJK font resource cannot be
     * found.
     */
    private static Font setChineseFont() {
        BaseFont baseFont = null;
        Font FontChinese = null;
        try {
            baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            FontChinese = new Font(baseFont, 12, Font.NORMAL);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FontChinese;
    }

    /**
     * Thin wrapper; the page list and output folder are passed unchanged to
     * OfficeUtils.pdfToJpegListTemp.
     */
    public static List<File> getImageFilesByPdfPagesTemp(String originalpath, final String outDir, List<Integer> needJpegPages) {
        return OfficeUtils.pdfToJpegListTemp(originalpath, outDir, needJpegPages);
    }

    /**
     * Thin wrapper for a single page number, passed unchanged to OfficeUtils.pdfToJpegByPageTemp.
     */
    public static File getImageFilesByPdfPageTemp(String originalpath, final String outDir, int page) {
        return OfficeUtils.pdfToJpegByPageTemp(originalpath, outDir, page);
    }

    /**
     * Renders the first page to a bitmap and saves it through JPGUtil.imgTransformJpg, named after
     * the PDF without its extension. The bitmap is recycled after saving; null is returned on any
     * error.
     */
    public static File getPdfThumbnailFile(File pdf) {
        File result = null;
        try {
            Bitmap bitmap = OfficeUtils.pdfFirstPageThunbNail(pdf);
            String pdfName = pdf.getName();
            // A file name without a dot makes lastIndexOf return -1, so substring throws, and the
            // method returns null.
            String fileName = pdfName.substring(0, pdfName.lastIndexOf("."));
            result = JPGUtil.imgTransformJpg(bitmap, fileName);
            BitmapUtils.recycleBitmap(bitmap);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
            Log.e("error", "getPdfThumbnailFile error");
        }
        return result;
    }

    /**
     * Same as above, but the caller chooses the JPEG name, so the PDF's own name needs no dot.
     */
    public static File getPdfThumbnailFile(File pdf, String pdfName) {
        File result = null;
        try {
            Bitmap bitmap = OfficeUtils.pdfFirstPageThunbNail(pdf);
            result = JPGUtil.imgTransformJpg(bitmap, pdfName);
            BitmapUtils.recycleBitmap(bitmap);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
            Log.e("error", "getPdfThumbnailFile error");
        }
        return result;
    }

    /**
     * Appends the bitmap as a new last page. Every existing page is re-rendered to a JPEG page in
     * a temporary cache file; after the last page, the caller's bitmap, adjusted by
     * BitmapUtils.adjustBitmapA4Width, is added. The original is then deleted and the temporary
     * file renamed onto filePath; the return value is the rename's result.
     */
    public static boolean insertNewPageToPdfTail(String filePath, Bitmap bitmap) {
        File originalFile = new File(filePath);
        // The temporary name is made unique by the current time in milliseconds; it is created in
        // the cache directory, which is ensured on the next line.
        File newFile = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH + "/pdf_temp_" + System.currentTimeMillis() + ".pdf");
        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
        FileUtils.checkAndCreateNewFile(newFile);
        Document document = new Document();
        boolean result = false;
        try {
            PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(originalFile, ParcelFileDescriptor.MODE_READ_ONLY));
            int pageCount = pdfRenderer.getPageCount();
            PdfWriter.getInstance(document, new FileOutputStream(newFile));
            document.open();
            for (int j = 0; j < pageCount; j++) {
                PdfRenderer.Page page = pdfRenderer.openPage(j);
                // Every page is rendered at the fixed width from adjustWidth, with its height
                // scaled to keep the page's aspect ratio (see adjustHeight).
                int width = adjustWidth(page.getWidth(), page.getHeight());
                int height = adjustHeight(page.getWidth(), page.getHeight());
                Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // PdfRenderer draws onto the bitmap's existing pixels, so it is filled white
                // first; otherwise transparent areas would not come out white in the JPEG.
                pageBitmap.eraseColor(Color.WHITE);
                page.render(pageBitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                page.close();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                pageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                document.setPageSize(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                document.newPage();
                image.setAbsolutePosition(0, 0);
                image.setAlignment(Image.MIDDLE);
                image.scaleToFit(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                document.add(image);
                // The append happens inside the loop on its final pass, so a document with zero
                // pages gets no appended image.
                if (j == pageCount - 1) {//最后一页需要加入一张待插入的图片
                    pageBitmap = BitmapUtils.adjustBitmapA4Width(bitmap);
                    ByteArrayOutputStream appendStream = new ByteArrayOutputStream();
                    pageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, appendStream);
                    Image appendImage = Image.getInstance(appendStream.toByteArray());
                    document.setPageSize(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                    document.newPage();
                    appendImage.setAbsolutePosition(0, 0);
                    appendImage.setAlignment(Image.MIDDLE);
                    appendImage.scaleToFit(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                    document.add(appendImage);
                }
                // never recycle the caller's bitmap
                if (bitmap != pageBitmap) {
                    BitmapUtils.recycleBitmap(pageBitmap);
                }
            }
            pdfRenderer.close();
            // The original is removed before the rename; if the rename then fails, the method
            // returns false and the content exists only in the temporary file.
            FileUtils.deleteFile(filePath);
            result = newFile.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            document.close();
        }
        return result;
    }

    /**
     * Rebuilds the PDF with the page at the 0-based index replaced by the adjusted bitmap, and
     * re-renders all other pages to JPEG pages. An index outside 0 to pageCount - 1 replaces
     * nothing, and the file is just re-rasterised.
     */
    public static boolean replacePdfPage(String filePath, Bitmap bitmap, int index) {
        File originalFile = new File(filePath);
        File newFile = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH + "/pdf_temp_" + System.currentTimeMillis() + ".pdf");
        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
        FileUtils.checkAndCreateNewFile(newFile);
        Document document = new Document();
        boolean result = false;
        try {
            PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(originalFile, ParcelFileDescriptor.MODE_READ_ONLY));
            int pageCount = pdfRenderer.getPageCount();
            PdfWriter.getInstance(document, new FileOutputStream(newFile));
            document.open();
            for (int j = 0; j < pageCount; j++) {
                Bitmap pageBitmap;
                if (j == index) {
                    // The page being replaced is never opened; its slot is filled only by the
                    // caller's bitmap, and its page size comes from that bitmap.
                    pageBitmap = BitmapUtils.adjustBitmapA4Width(bitmap);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    pageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    Image image = Image.getInstance(stream.toByteArray());
                    document.setPageSize(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                    document.newPage();
                    image.setAbsolutePosition(0, 0);
                    image.setAlignment(Image.MIDDLE);
                    image.scaleToFit(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                    document.add(image);
                } else {
                    PdfRenderer.Page page = pdfRenderer.openPage(j);
                    int width = adjustWidth(page.getWidth(), page.getHeight());
                    int height = adjustHeight(page.getWidth(), page.getHeight());
                    pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pageBitmap.eraseColor(Color.WHITE);
                    page.render(pageBitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    page.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    pageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    Image image = Image.getInstance(stream.toByteArray());
                    document.setPageSize(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                    document.newPage();
                    image.setAbsolutePosition(0, 0);
                    image.setAlignment(Image.MIDDLE);
                    image.scaleToFit(new Rectangle(pageBitmap.getWidth(), pageBitmap.getHeight()));
                    document.add(image);
                }
                // The bitmap of every pass is recycled here, in both branches.
                BitmapUtils.recycleBitmap(pageBitmap);
            }
            pdfRenderer.close();
            FileUtils.deleteFile(filePath);
            result = newFile.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            document.close();
        }
        return result;
    }

    /**
     * Removes the pages whose 0-based indexes are listed, by copying the remaining pages with
     * PdfCopy into a new file named after the current time. It then deletes the source and renames
     * the copy onto srcFilePath.
     */
    public static boolean deletePdfPages(String srcFilePath, List<Integer> selectedIndex) {
        String newFilePath = ScanConstants.ALL_DOC_FILE_PATH + "/" + System.currentTimeMillis() + ".pdf";
        File saveFile = new File(newFilePath);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        Document document = null;
        PdfCopy pcp;

        try {
            PdfReader reader = new PdfReader(srcFilePath);
            // The document is opened with page 1's size; each kept page is then imported from the
            // reader.
            document = new Document(reader.getPageSize(1));
            pcp = new PdfCopy(document, new FileOutputStream(newFilePath));
            document.open();
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // Reader pages are 1-based and selectedIndex is 0-based, hence i - 1. For a 4-page
                // file with [0, 2] selected, pages 2 and 4 are kept.
                if (!selectedIndex.contains(i - 1)) {//判断要删除的页号，选择不在删除页号中的放到新pdf中
                    document.newPage();
                    pcp.addPage(pcp.getImportedPage(reader, i));
                }
            }
            document.close();

            FileUtils.deleteFile(srcFilePath);//删除原文件
            saveFile = new File(newFilePath);
            // The method's result is the rename outcome; the source has already been deleted at
            // this point.
            return saveFile.renameTo(new File(srcFilePath));//修改文件名

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (DocumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies only the selected 0-based pages, in source order, into newFilePath, replacing any
     * existing file there. The source file is left untouched.
     */
    public static boolean createNewPdfBySelectedPdfPages(String srcFilePath, String newFilePath, List<Integer> selectedIndex) {
        File saveFile = new File(newFilePath);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        Document document = null;

        PdfCopy pcp;

        try {
            PdfReader reader = new PdfReader(srcFilePath);
            document = new Document(reader.getPageSize(1));
            pcp = new PdfCopy(document, new FileOutputStream(newFilePath));
            document.open();
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // Order follows the source, not the list: selecting [3, 0] yields pages 1 and 4,
                // in that order.
                if (selectedIndex.contains(i - 1)) {//选择要加入的页号
                    document.newPage();
                    pcp.addPage(pcp.getImportedPage(reader, i));
                }
            }
            document.close();
            // true means the copy closed without an exception; if no page matched, no page was
            // added at all.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (DocumentException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Builds a DOCX at targetPath holding one image per selected 0-based page, rendered like the
     * page-editing methods. The target is deleted first; if no index matches, no new file is
     * written and true is still returned.
     */
    public static boolean createNewDocxBySelectedPdfPages(String pdfPath, String targetPath, List<Integer> selectedIndex) {
        File srcPdf = new File(pdfPath);
        PdfRenderer pdfRenderer = null;
        int pageCount = 1;
        try {
            File targetFile = new File(targetPath);
            if (targetFile.exists()) {
                targetFile.delete();
            }
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(srcPdf, ParcelFileDescriptor.MODE_READ_ONLY));
            pageCount = pdfRenderer.getPageCount();
            CustomXWPFDocument result = null;
            for (int i = 0; i < pageCount; i++) {
                if (selectedIndex.contains(i)) {
                    // The document file is created lazily on the first selected page;
                    // DocxUtils.addJpgToWord then appends each page's image to the file at
                    // targetPath.
                    if (result == null) {
                        result = new CustomXWPFDocument();
                        targetFile = new File(targetPath);
                        result.write(new FileOutputStream(targetFile));
                    }
                    PdfRenderer.Page page = pdfRenderer.openPage(i);
                    int width = adjustWidth(page.getWidth(), page.getHeight());
                    int height = adjustHeight(page.getWidth(), page.getHeight());
                    Log.d("pdfToBitmapList", "width = " + width + " height = " + height);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    // The image is inserted at 0.33 of the bitmap size. For example, a 1000 x 1414
                    // bitmap is inserted as 330 x 466.
                    DocxUtils.addJpgToWord(targetPath, BitmapUtils.getInputStreamFromBitmap(bitmap), (int) (width * 0.33F), (int) (height * 0.33f));
                    page.close();
                    BitmapUtils.recycleBitmap(bitmap);
                }
            }
            pdfRenderer.close();
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Both page dimensions are ignored; every rendered page gets
     * BitmapUtils.A4_DEFAULT_BITMAP_WIDTH pixels of width.
     */
    private static int adjustWidth(int width, int height) {
        return BitmapUtils.A4_DEFAULT_BITMAP_WIDTH;
    }

    private static int adjustHeight(int width, int height) {
        // Keeps the aspect ratio at that fixed width. A 595 x 842 page with a target width of 1190
        // gives 842 * 2.0 = 1684 pixels of height.
        return (int) (height * ((float) BitmapUtils.A4_DEFAULT_BITMAP_WIDTH / width));
    }


    /**
     * 保存原始图片
     *
     * @param bitmap
     * @param name
     * @param pageNo
     * @return
     */
    public static boolean savePdfOriginalJpegToLocal(Bitmap bitmap, String name, int pageNo) {
        // Stores the bitmap as name_original_pageNo.jpg in ALL_DOC_FILE_ORIGINAL_JPEG_PATH, after
        // making sure both folders exist. It returns saveBitmapToLocal's result, or false if that
        // throws.
        File fileDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        // mkdir creates only one level, so the documents folder is created first in case this
        // folder lies beneath it.
        File mFile = new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH);
        if (!mFile.exists()) {
            mFile.mkdir();
        }

        boolean ret = false;
        try {
            ret = BitmapUtils.saveBitmapToLocal(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + name + "_original_" + pageNo + ".jpg", bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 复制一份原始图片
     *
     * @param srcFile
     * @param newName
     * @param pageNo
     * @return
     */
    public static boolean savePdfOriginalJpegToLocal(File srcFile, String newName, int pageNo) {
        // Copies an existing image into the same name_original_pageNo.jpg slot; a null or missing
        // source returns false before any folder is created.
        if (srcFile == null || !srcFile.exists()) {
            return false;
        }
        File fileDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        File mFile = new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH);
        if (!mFile.exists()) {
            mFile.mkdir();
        }

        File targetFile = new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + newName + "_original_" + pageNo + ".jpg");
        FileUtils.copyFile(srcFile, targetFile);
        // Success is judged by the target existing after the copy, so a file already in that slot
        // also reports true.
        return targetFile.exists();
    }


    /**
     * Renames the slots 0 to pageCount - 1 from name to newname; each rename is independent, so a
     * missing slot does not stop the rest.
     */
    public static void updateDocAllOriginalJpegName(String name, String newname, int pageCount) {
        for (int i = 0; i < pageCount; i++) {
            updatePdfOriginalJpegLocalFileName(name, newname, i);
        }
    }

    /**
     * 修改原始图片的文件名称
     *
     * @param name
     * @param newname
     * @param pageNo
     * @return
     */
    public static boolean updatePdfOriginalJpegLocalFileName(String name, String newname, int pageNo) {
        // renameTo returns false when the source is missing or the rename is refused, and that
        // false is returned unchanged.
        boolean ret = false;
        try {
            ret = new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + name + "_original_" + pageNo + ".jpg").renameTo(new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + newname + "_original_" + pageNo + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Deletes the slots 0 to pageCount - 1 for name; missing slots are skipped.
     */
    public static void deleteAllDocOriginalJpegLocalFile(String name, int pageCount) {
        for (int i = 0; i < pageCount; i++) {
            deleteDocOriginalJpegLocalFile(name, i);
        }
    }

    /**
     * Deletes the listed 0-based slots. Then, in ascending order, it moves each surviving slot
     * down to the next free consecutive index.
     */
    public static void deleteDocOriginalJpegLocalFile(String name, int pageCount, List<Integer> deleteIndexList) {
        for (int i = 0; i < deleteIndexList.size(); i++) {
            deleteDocOriginalJpegLocalFile(name, deleteIndexList.get(i));
        }

        // renumber the remaining pages so their indexes are consecutive again
        List<Integer> resultList = new ArrayList<>();
        // pageCount is the count before deletion. For 4 pages with [1] deleted, the survivors are
        // [0, 2, 3], which are renamed to 0, 1 and 2.
        for (int i = 0; i < pageCount; i++) {
            if (!deleteIndexList.contains(i)) {
                resultList.add(i);
            }
        }
        // Ascending order matters: each target index is never above its source, and that target
        // has already been freed by a deletion or an earlier move.
        for (int i = 0; i < resultList.size(); i++) {
            try {
                new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + name + "_original_" + resultList.get(i) + ".jpg").renameTo(new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + name + "_original_" + i + ".jpg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除原始图片
     *
     * @param name
     * @param pageNo
     * @return
     */
    public static boolean deleteDocOriginalJpegLocalFile(String name, int pageNo) {
        // Returns true only if the file existed and was deleted; a missing file returns false
        // without error.
        boolean ret = false;
        try {
            File file = new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + name + "_original_" + pageNo + ".jpg");
            if (file.exists()) {
                ret = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the File for slot pageNo, or null when no such file exists on disk.
     */
    public static File getPageOriginalJpegFile(String name, int pageNo) {
        File file = null;
        try {
            String fileName = ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH + "/" + name + "_original_" + pageNo + ".jpg";
            file = new File(fileName);
            if (!file.exists()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static File getPdfFile() {
        return pdfFile;
    }

    public static File getJpgFile() {
        return jpgFile;
    }

    /**
     * Both values are replaced together and are visible to every caller of getPdfFile and
     * getJpgFile until the next call; passing nulls clears them.
     */
    public static void setCurrentOCRFiles(File pdf, File jpg) {
        PdfUtils.pdfFile = pdf;
        PdfUtils.jpgFile = jpg;
    }

}
