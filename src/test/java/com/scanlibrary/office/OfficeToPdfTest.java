package com.scanlibrary.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.scanlibrary.data.ScanConstants;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OfficeToPdfTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // ScanConstants supplies the output paths checked below, and PDFBox on Android needs its
        // resource loader initialised before it reads or writes PDFs.
        ScanConstants.init(context);
        PDFBoxResourceLoader.init(context);
        dir = context.getCacheDir();
    }

    /**
     * Extracts all the text of a PDF and closes the document on return.
     */
    private static String text(String pdfPath) throws Exception {
        try (PDDocument pdf = PDDocument.load(new File(pdfPath))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    @Test
    public void wordBecomesPdfWithTextTableAndPicture() throws Exception {
        // A Word file with a bold line mixing Latin and Chinese, a 2 x 2 table with text in the
        // lower right cell, and a 40 x 30 red PNG shown at 80 x 60 pt (Units.toEMU(80) = 1,016,000
        // EMU).
        File docx = new File(dir, "report.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream os = new FileOutputStream(docx)) {
            XWPFRun run = doc.createParagraph().createRun();
            run.setBold(true);
            run.setText("Quarterly report 季度报告");
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(1).getCell(1).setText("cell-B2");
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
            doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(png.toByteArray()),
                    Document.PICTURE_TYPE_PNG, "red.png", Units.toEMU(80), Units.toEMU(60));
            doc.write(os);
        }
        String pdf = WordToPdf.getPdf(context, docx.getAbsolutePath(), "report");
        // The PDF goes to ALL_DOC_FILE_PATH under the given name, not beside the source.
        assertEquals(ScanConstants.ALL_DOC_FILE_PATH + "/report.pdf", pdf);
        String text = text(pdf);
        // The Chinese text must survive extraction as well as the Latin.
        assertTrue(text, text.contains("Quarterly report 季度报告"));
        assertTrue(text, text.contains("cell-B2"));
        try (PDDocument doc = PDDocument.load(new File(pdf))) {
            // The picture shows up as an image object among the first page's resources.
            assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void excelBecomesPdfAsDocumentOrAsPreview() throws Exception {
        File xlsx = new File(dir, "sales.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(xlsx)) {
            XSSFSheet sheet = wb.createSheet("Sales");
            sheet.createRow(0).createCell(0).setCellValue("苹果 apples");
            sheet.getRow(0).createCell(1).setCellValue(21);
            // POI stores the formula without a result, so the 42 checked below must come from the
            // converter evaluating B1*2 with B1 = 21.
            sheet.createRow(2).createCell(1).setCellFormula("B1*2");
            wb.write(os);
        }
        String pdf = ExcelToPdf.getPdf(context, xlsx.getAbsolutePath(), "sales");
        assertEquals(ScanConstants.ALL_DOC_FILE_PATH + "/sales.pdf", pdf);
        String text = text(pdf);
        // The sheet name, mixed text, the number and the formula result must all reach the PDF.
        assertTrue(text, text.contains("Sales") && text.contains("苹果 apples") && text.contains("21") && text.contains("42"));

        // ExcelEditActivity's preview of an .xlsx document goes to the cache, not beside the documents
        new File(pdf).delete();
        // The File overload writes to the cache path instead. Deleting the first PDF beforehand
        // lets the last check show the preview did not recreate it.
        String preview = ExcelToPdf.getPdf(context, xlsx, "sales");
        assertEquals(ScanConstants.PDF_AND_JPG_CACHE_PATH + "/sales.pdf", preview);
        assertTrue(text(preview).contains("苹果 apples"));
        assertFalse(new File(pdf).exists());

        // an unreadable file: the path is returned and the caller fails to read it
        String broken = ExcelToPdf.getPdf(context, new File(dir, "missing.xlsx"), "missing");
        assertFalse(new File(broken).exists());
    }

    @Test
    public void powerPointBecomesOnePagePerSlide() throws Exception {
        File pptx = new File(dir, "talk.pptx");
        // Anchors are in points. The first slide holds a text box, and the second holds a 1 x 2
        // table with text in its second cell.
        try (XMLSlideShow ppt = new XMLSlideShow(); FileOutputStream os = new FileOutputStream(pptx)) {
            XSLFTextBox box = ppt.createSlide().createTextBox();
            box.setAnchor(new Rectangle(50, 50, 500, 80));
            box.setText("Slide one 第一页");
            XSLFSlide second = ppt.createSlide();
            XSLFTable table = second.createTable(1, 2);
            table.setAnchor(new Rectangle(50, 100, 400, 40));
            table.getRows().get(0).getCells().get(1).setText("table-cell");
            ppt.write(os);
        }
        String pdf = PptToPdf.getPdf(context, pptx.getAbsolutePath(), "talk");
        try (PDDocument doc = PDDocument.load(new File(pdf))) {
            // The PDF has one page per slide, in slide order.
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // PDFTextStripper pages are 1-based and the range is inclusive, so each range selects
            // exactly one slide.
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            assertTrue(stripper.getText(doc).contains("Slide one 第一页"));
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertTrue(stripper.getText(doc).contains("table-cell"));
        }
    }
}
