package com.scanlibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.scanlibrary.data.PdfBrick;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfUtilsTest {

    @Before
    public void setUp() {
        ScanConstants.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void jpegPagesBecomeOnePdfAtA4OrImageSize() throws Exception {
        Rectangle a4 = pageSize(PdfUtils.imgTransformPdfKeepA4Size(page(Color.RED), "a4"));
        assertEquals(PageSize.A4.getWidth(), a4.getWidth(), 1);
        assertEquals(PageSize.A4.getHeight(), a4.getHeight(), 1);
        Rectangle own = pageSize(PdfUtils.imgTransformPdfKeepImgSize(page(Color.RED), "own"));
        assertEquals(600, own.getWidth(), 1);
        assertEquals(800, own.getHeight(), 1);

        File pdf = threePages();
        assertEquals(3, PdfUtils.getPdfPageCount(pdf));
        assertPages(pdf, Color.RED, Color.GREEN, Color.BLUE);
    }

    @Test
    public void mergesTwoPdfsAndProtectsOneWithAPassword() throws Exception {
        File first = PdfUtils.imgTransformPdfKeepImgSize(page(Color.RED), "first");
        File second = PdfUtils.mergePdfByJpegFiles(Arrays.asList(jpeg(Color.GREEN), jpeg(Color.BLUE)), "second");
        File merged = PdfUtils.mergePdfByPdfFiles(Arrays.asList(first, second), "merged");
        assertPages(merged, Color.RED, Color.GREEN, Color.BLUE);

        File locked = PdfUtils.encryptPDFFile(merged, "locked_merged", "1234", "1234");
        assertEquals(new File(ScanConstants.ALL_DOC_FILE_PATH, "locked_merged.pdf"), locked);
        assertTrue(PdfUtils.isPdfEncrypted(locked));
        assertFalse(PdfUtils.isPdfEncrypted(merged));
    }

    // as MainActivity does with the picker's content:// result (request 105)
    @Test
    public void pickedTxtWithChineseTextBecomesPdf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/note.txt");
        shadowOf(app.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("全能扫描王\nScanner 文档".getBytes("UTF-8")));
        String path = OfficeUtils.getChooseFileResultPath(app, picked);
        assertEquals(ScanConstants.PDF_AND_JPG_CACHE_PATH + "/note.txt", path);
        PdfBrick brick = new PdfBrick();
        brick.setFormat(PdfBrick.Format.STRING);
        brick.setWords(FileUtils.readTxt(OfficeUtils.getChooseFileFromStringPath(path)));

        File pdf = PdfUtils.mergeMultiPdfByTxt(Collections.singletonList(brick), "note");
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        assertTrue(text, text.contains("全能扫描王") && text.contains("Scanner 文档"));
    }

    @Test
    public void deletesAndReplacesPages() {
        File pdf = threePages();
        assertTrue(PdfUtils.deletePdfPages(pdf.getAbsolutePath(), Collections.singletonList(1)));
        assertPages(pdf, Color.RED, Color.BLUE);
        assertTrue(PdfUtils.replacePdfPage(pdf.getAbsolutePath(), page(Color.YELLOW), 0));
        assertPages(pdf, Color.YELLOW, Color.BLUE);
    }

    @Test
    public void exportsSelectedPagesAsJpegAndAsImageOnlyDocx() throws Exception {
        File pdf = threePages();
        List<Integer> selected = Arrays.asList(0, 2);
        List<File> jpegs = PdfUtils.getImageFilesByPdfPagesTemp(pdf.getAbsolutePath(), ScanConstants.PDF_AND_JPG_CACHE_PATH, selected);
        assertEquals(Arrays.asList(new File(ScanConstants.PDF_AND_JPG_CACHE_PATH, "pages_1.jpg"),
                new File(ScanConstants.PDF_AND_JPG_CACHE_PATH, "pages_3.jpg")), jpegs);
        assertColor(Color.RED, center(BitmapUtils.getBitmapFromFile(jpegs.get(0), false)));
        assertColor(Color.BLUE, center(BitmapUtils.getBitmapFromFile(jpegs.get(1), false)));

        String docx = ScanConstants.PDF_AND_JPG_CACHE_PATH + "/pages_0.docx";
        assertTrue(PdfUtils.createNewDocxBySelectedPdfPages(pdf.getAbsolutePath(), docx, selected));
        XWPFDocument word = new XWPFDocument(new FileInputStream(docx));
        assertEquals(2, word.getAllPictures().size());
        assertEquals("", word.getParagraphs().get(0).getText());
        word.close();
    }

    private static File threePages() {
        return PdfUtils.mergePdfByJpegFiles(Arrays.asList(jpeg(Color.RED), jpeg(Color.GREEN), jpeg(Color.BLUE)), "pages");
    }

    private static Bitmap page(int color) {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String jpeg(int color) {
        return JPGUtil.saveToLocalCacheAsJpeg(page(color));
    }

    private static Rectangle pageSize(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        Rectangle size = reader.getPageSize(1);
        reader.close();
        return size;
    }

    // the pages as the app shows them (OfficeUtils renders through PdfRenderer)
    private static void assertPages(File pdf, int... colors) {
        assertEquals(colors.length, PdfUtils.getPdfPageCount(pdf));
        for (int i = 0; i < colors.length; i++) {
            assertColor(colors[i], center(OfficeUtils.pdfToBitmapByIndex(i, pdf)));
        }
    }

    private static int center(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        assertEquals(message, Color.red(expected), Color.red(actual), 24);
        assertEquals(message, Color.green(expected), Color.green(actual), 24);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 24);
    }
}
