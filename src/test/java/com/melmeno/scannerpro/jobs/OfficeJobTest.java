/*
 * Runs the Office conversion paths from the home page: Word, Excel and PowerPoint files built with
 * Apache POI become library PDFs, and library PDFs go to Word through the cloud conversion screen.
 * Each test starts from a rebuilt app with the PDFBox loader initialised and the cloud server
 * started, then drives screens through the shared helpers that click, answer pickers and open the
 * next started intent. Results are checked by reading the produced files back with PDFBox or POI,
 * and by the toasts, dialogs and intents the screens leave.
 */
package com.melmeno.scannerpro.jobs;

import static android.app.Activity.RESULT_OK;
import static com.melmeno.scannerpro.Jobs.answer;
import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.dialogView;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.item;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.PDFToOfficeActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.conversion.DocListPdfToOfficeActivity;
import com.melmeno.scannerpro.scan.PdfFromOfficeActivity;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.PdfBrick;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;

import standin.cloud.CloudServer;

/** Office files to PDF on the phone, PDF to Office through the cloud conversion. */
@RunWith(RobolectricTestRunner.class)
public class OfficeJobTest {

    @Before
    public void freshLibrary() throws Exception {
        // Sets the reload flag before the app is rebuilt, so the library list is read again for
        // this test and not carried over from a previous one.
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        Jobs.newApp();
        // PDFBox on Android must be initialised with a context before documents are loaded or
        // their text is stripped.
        PDFBoxResourceLoader.init(app());
        CloudServer.start();
    }

    /**
     * Writes a POI document into the app's cache folder under the given name and closes it, so the
     * picker can hand its Uri to the app; an existing file of that name is overwritten.
     */
    private static File save(POIXMLDocument poi, String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            poi.write(out);
        }
        poi.close();
        return file;
    }

    /**
     * Returns all text PDFBox can extract from the file; the document is closed by
     * try-with-resources even when extraction fails.
     */
    private static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** Word, Excel and PowerPoint files picked on the phone become PDF documents of the library; a wrong type is refused. */
    @Test
    public void officeFilesBecomePdfDocuments() throws Exception {
        // The three arrays built below are parallel by index: files[i] is picked after tapping
        // buttons[i], and its PDF must contain texts[i].
        XWPFDocument word = new XWPFDocument();
        word.createParagraph().createRun().setText("Annual report");
        XSSFWorkbook excel = new XSSFWorkbook();
        excel.createSheet("Budget").createRow(0).createCell(0).setCellValue("Budget 2024");
        XMLSlideShow ppt = new XMLSlideShow();
        XSLFTextBox box = ppt.createSlide().createTextBox();
        // Places the text box at (50, 50) with a 400 by 60 size on the slide.
        box.setAnchor(new Rectangle(50, 50, 400, 60));
        box.setText("Team meeting");
        File[] files = {save(word, "report.docx"), save(excel, "budget.xlsx"), save(ppt, "meeting.pptx")};
        int[] buttons = {R.id.toolsButtonWordToPDF, R.id.toolsButtonExcelToPDF, R.id.toolsButtonPPTToPDF};
        String[] texts = {"Annual report", "Budget 2024", "Team meeting"};

        MainActivity home = home();
        for (int i = 0; i < 3; i++) {
            click(home, buttons[i]);
            // Answers the file picker the tap started with RESULT_OK and the Office file's Uri.
            answer(home, next(), RESULT_OK, new Intent().setData(Uri.fromFile(files[i])));
            Intent started = next();
            // The conversion type follows the button: 102 for Word, 103 for Excel, 104 for
            // PowerPoint.
            assertEquals(102 + i, started.getIntExtra(PdfFromOfficeActivity.INTENT_EXTRA_PDF_TYPE_FROM, 0));
            Activity result = open(started);
            final TextView name = (TextView) result.findViewById(R.id.file_name);
            // The PDF keeps the base name up to the first dot, so "report.docx" (dot at index 6)
            // becomes "report.pdf".
            final String pdfName = files[i].getName().substring(0, files[i].getName().indexOf('.')) + ".pdf";
            // Conversion runs in the background; the result screen shows the file name only once
            // it is done, so this wait also waits for the PDF.
            waitUntil(() -> name.getText().toString().equals(pdfName));
            File pdf = new File(ScanConstants.ALL_DOC_FILE_PATH, pdfName);
            assertTrue(text(pdf).contains(texts[i]));
            // A JPG with the same base name must be written next to the PDF.
            assertTrue(new File(ScanConstants.ALL_DOC_FILE_PATH, pdfName.replace(".pdf", ".jpg")).exists());
            click(result, R.id.tv_edit_pdf);
            assertEquals(DocPreviewActivity.class.getName(), next().getComponent().getClassName());
            // Tapping edit must make the new PDF the document being edited, not only open the
            // preview.
            assertEquals(pdf, MyDocManager.getInstance().getCurrentEditDoc().getDocFile());
        }
        // Picks budget.xlsx from the Word button: the type check refuses it with a toast and
        // starts no screen, so next() is null.
        click(home, R.id.toolsButtonWordToPDF);
        answer(home, next(), RESULT_OK, new Intent().setData(Uri.fromFile(files[1])));
        assertEquals(app().getString(R.string.toast_string_please_select_docx_file), ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());
    }

    /** The conversion screen's work: upload, poll every second (the clock moves on), download. */
    private static void waitForConversion(final String toast) {
        // Each round moves the main looper clock on by 200 ms, so the screen's once-a-second
        // polling runs every fifth round; the wait ends when the latest toast equals the given
        // text.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return toast.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** PDF to Word in the cloud: a library PDF chosen from "PDF to Word", converted, downloaded, shared; a conversion left. */
    @Test
    public void pdfConvertedToWordInTheCloud() throws Exception {
        // Builds a one-page library PDF named "minutes" from a single text brick.
        PdfBrick text = new PdfBrick();
        text.setFormat(PdfBrick.Format.STRING);
        text.setWords("Meeting minutes");
        PdfUtils.mergeMultiPdfByTxt(Collections.singletonList(text), "minutes");
        MainActivity home = home();
        click(home, R.id.toolsButtonPDFToWord);
        // The use is counted at the tap, before any PDF is chosen.
        assertEquals(1, SharedPreferencesUtil.getInt(app(), "LOCAL_PDF_CONVERSION_USE_TIMES", 0));
        Activity list = open(next());
        click(item((RecyclerView) list.findViewById(R.id.recyclerView), 0));
        // Choosing a document finishes the list before the conversion screen starts.
        assertTrue(list.isFinishing());
        Intent started = next();
        assertEquals(PDFToOfficeActivity.class.getName(), started.getComponent().getClassName());
        open(started);
        // Waits for the toast that ends a completed conversion.
        waitForConversion("PDF转换完毕！");
        // The downloaded Word file lands in the PDF/JPG cache folder under the PDF's base name.
        File docx = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH, "minutes.docx");
        try (XWPFWordExtractor word = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(docx)))) {
            assertTrue(word.getText(), word.getText().contains("Meeting minutes"));
        }
        click(dialogView(R.id.dlg_tb_btn_cancel)); // share
        Intent share = next();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share goes through a chooser whose inner intent carries the .docx MIME type.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // a conversion left before it ends asks the service no more and shows nothing
        ActivityController<PDFToOfficeActivity> left = Robolectric.buildActivity(PDFToOfficeActivity.class, started).setup();
        final RecyclerView pages = (RecyclerView) left.get().findViewById(R.id.recyclerView);
        waitUntil(() -> pages.getAdapter().getItemCount() == 1); // its pages shown, the upload begun
        // Ends the second conversion screen while its upload is under way.
        left.pause().stop().destroy();
        int toasts = ShadowToast.shownToastCount();
        // 40 rounds of 500 ms move the looper clock on by 20 s, while the 100 ms sleeps let
        // background work run; no toast may appear in that time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * Rules of the cloud conversion: an encrypted PDF is not listed and refused on import, a PDF over 8 MB is refused,
     * and a PDF the service can't read ends with the failure toast and the screen closed.
     */
    @Test
    public void conversionRefusesLockedAndLargePdfsAndAnswersServiceFailure() throws Exception {
        // Builds an encrypted PDF in the library to check that it is neither listed nor
        // importable.
        File locked = PdfUtils.encryptPDFFile(PdfUtils.textTransformPdf("x", "plain"), "locked", "1", "1");
        File large = PdfUtils.textTransformPdf("large", "large");
        try (RandomAccessFile pad = new RandomAccessFile(large, "rw")) {
            // Extends the file to 9 × 1024 × 1024 = 9,437,184 bytes, above the 8 MB limit, without
            // changing its PDF content.
            pad.setLength(9L * 1024 * 1024);
        }
        // Writes bytes that are no PDF straight into the library folder, so the list offers it and
        // only the service can fail on it.
        File broken = new File(ScanConstants.ALL_DOC_FILE_PATH, "broken.pdf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a PDF at all".getBytes("UTF-8"));
        }
        MainActivity home = home();
        click(home, R.id.toolsButtonPDFToTXT);
        Activity list = open(next());
        RecyclerView docs = (RecyclerView) list.findViewById(R.id.recyclerView);
        assertEquals(1, docs.getAdapter().getItemCount()); // broken.pdf, not locked.pdf

        // Parallel to picked below: the locked file must bring up the protected message, the large
        // one the oversize message.
        String[] refusals = {app().getString(R.string.dialog_string_tips_file_protected), app().getString(R.string.dialog_string_tips_oversize)};
        File[] picked = {locked, large};
        for (int i = 0; i < 2; i++) {
            click(list, R.id.btn_import_pdf);
            answer(list, next(), RESULT_OK, new Intent().setData(Uri.fromFile(picked[i])));
            assertEquals(refusals[i], ((TextView) dialogView(R.id.dlg_tb_tv_msg)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            // After each refusal no screen is started.
            assertEquals(null, next());
        }

        click(item(docs, 0));
        Activity converting = open(next());
        // The unreadable PDF is uploaded and the service's answer ends with the failure toast,
        // after which the screen must be finishing.
        waitForConversion("转换异常，请再试一次！");
        assertTrue(converting.isFinishing());
    }
}
