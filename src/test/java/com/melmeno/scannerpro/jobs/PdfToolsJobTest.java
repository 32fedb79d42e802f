/*
 * Checks the home page's PDF tools end to end: exporting one page as JPEG, password protection,
 * refusal of encrypted PDFs, merging with printing of a page, and TXT to PDF. Test PDFs are built
 * from flat grey pages so that rendered or exported images can be checked by the grey level at
 * their centre, within a tolerance of 8. Each test starts from a rebuilt app with the library
 * reloaded and PDFBox initialised, then answers pickers and dialogs through the shared helpers and
 * reads the results back from files and from the document manager.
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

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.MyAllDocActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.scan.PdfPageSelectToJpegActivity;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import standin.shadows.ShadowPrintManager;

/** The PDF tools of the home page. */
@RunWith(RobolectricTestRunner.class)
public class PdfToolsJobTest {

    /**
     * Sets the reload flag before rebuilding the app so the library list is read again, then
     * initialises PDFBox, which later PDF loading and text extraction need.
     */
    @Before
    public void freshLibrary() {
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        Jobs.newApp();
        PDFBoxResourceLoader.init(app());
    }

    /** A one-page PDF in the library: a page of one grey level. */
    static File greyPdf(String name, int level) {
        // A 600 by 800 page filled with one grey level is saved as a cache JPEG and turned into a
        // one-page library PDF named name.
        Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.rgb(level, level, level));
        return PdfUtils.mergePdfByJpegFiles(Collections.singletonList(JPGUtil.saveToLocalCacheAsJpeg(page)), name);
    }

    /**
     * Reads the green channel of the centre pixel, (300, 400) on a 600 by 800 page; for a grey
     * pixel it equals the grey level. Callers allow a difference of 8 for JPEG compression.
     */
    static int greyAtCentre(Bitmap bitmap) {
        return Color.green(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    /**
     * Builds the result a file picker returns: an intent whose data is the file's Uri.
     */
    static Intent picked(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Export a PDF page as JPG: pick a two-page PDF, tap its second page, the JPEG is in the gallery and exported. */
    @Test
    public void pdfPageExportedAsJpeg() {
        MainActivity home = home();
        // A two-page PDF: page 1 light grey 0xE0 (224), page 2 dark grey 0x40 (64).
        File pdf = PdfUtils.mergePdfByPdfFiles(Arrays.asList(greyPdf("light", 0xE0), greyPdf("dark", 0x40)), "two");
        click(home, R.id.topButtonPdfToImg);
        Intent picker = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        answer(home, picker, RESULT_OK, picked(pdf));
        // Picking the PDF counts one save.
        assertEquals(1, SharedPreferencesUtil.getInt(app(), "TOTAL_SAVE_TIMES", 0));

        Intent started = next();
        assertEquals(PdfPageSelectToJpegActivity.class.getName(), started.getComponent().getClassName());
        Activity select = open(started);
        final RecyclerView pages = (RecyclerView) select.findViewById(R.id.pdf_list_view);
        // Page thumbnails load in the background; both must be listed before the second can be
        // tapped.
        waitUntil(() -> pages.getAdapter().getItemCount() == 2);
        click(item(pages, 1));
        final String head = app().getString(R.string.string_pdf_to_img_success_path);
        // Waits until the dialog's message starts with the success heading; the file path follows
        // it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ((TextView) dialogView(R.id.dlg_tb_tv_msg)).getText().toString().startsWith(head));
        // Cuts the heading off the message and trims it to get the saved JPEG's path.
        String path = ((TextView) dialogView(R.id.dlg_tb_tv_msg)).getText().toString().substring(head.length()).trim();
        assertTrue(path, path.endsWith(".jpg") && path.contains("DCIM"));
        // The exported image is dark grey, so the second page was exported, not the first.
        assertEquals(0x40, greyAtCentre(BitmapFactory.decodeFile(path)), 8);

        // The dialog's OK button shares the JPEG through a chooser wrapping ACTION_SEND.
        click(dialogView(R.id.dlg_tb_btn_ok)); // export
        Intent share = next();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Password-protect a PDF: pick it, type the password twice, the locked copy is a new document. */
    @Test
    public void pdfProtectedWithPassword() throws Exception {
        MainActivity home = home();
        File pdf = PdfUtils.textTransformPdf("Salary list 2024", "salary");
        click(home, R.id.toolsButtonPDFEncryption);
        answer(home, next(), RESULT_OK, picked(pdf));
        ((EditText) dialogView(R.id.et_text_password)).setText("1234");
        ((EditText) dialogView(R.id.et_text_password_confirm)).setText("1234");
        // Both password fields hold the same value, so confirming encrypts the file.
        click(dialogView(R.id.btn_confirm));

        // The locked copy is named with the encryption prefix string, "_" and the source's name,
        // in the library folder.
        File locked = new File(ScanConstants.ALL_DOC_FILE_PATH, app().getString(R.string.encrypt_file_name_head_string) + "_salary.pdf");
        assertTrue(PdfUtils.isPdfEncrypted(locked));
        // The copy only opens with the password, and its text is the original's.
        try (PDDocument doc = PDDocument.load(locked, "1234")) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Salary list 2024"));
            assertEquals("AESV2", doc.getEncryption().getStdCryptFilterDictionary().getCryptFilterMethod().getName()); // AES-128
        }
        // The locked copy is added at the front of the library list.
        assertEquals(locked, MyDocManager.getInstance().getDocDataList().get(0).getDocFile());
        assertEquals(app().getString(R.string.dialog_string_tips_file_protect_finish), ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a locked PDF is refused by the page export and the protection, with the "protected" dialog. */
    @Test
    public void encryptedPdfRefusedByPdfTools() {
        MainActivity home = home();
        File locked = PdfUtils.encryptPDFFile(PdfUtils.textTransformPdf("x", "plain"), "locked", "1", "1");
        String refused = app().getString(R.string.dialog_string_tips_file_protected);
        // Both tools must refuse the same locked file: the protected message appears, cancelling
        // closes it, and no screen is started.
        for (int button : new int[]{R.id.toolsButtonPDFToImageByAllPage, R.id.toolsButtonPDFEncryption}) {
            click(home, button);
            answer(home, next(), RESULT_OK, picked(locked));
            assertEquals(refused, ((TextView) dialogView(R.id.dlg_tb_tv_msg)).getText().toString());
            click(dialogView(R.id.dlg_tb_btn_cancel));
            assertEquals(null, next());
        }
    }

    /** Merge PDFs: from "merge PDF" the library's PDFs are selected, merged in order, the result opens; one page of it is printed. */
    @Test
    public void pdfsMergedThenAPagePrinted() {
        // Setting an old modification time makes light the older document, so it is listed second
        // (index 1) and dark first.
        greyPdf("light", 0xE0).setLastModified(1000000000L);
        greyPdf("dark", 0x40);
        MainActivity home = home();
        click(home, R.id.toolsButtonMergePDF);
        Intent started = next();
        assertEquals(MyAllDocActivity.class.getName(), started.getComponent().getClassName());
        Activity all = open(started);
        RecyclerView docs = (RecyclerView) all.findViewById(R.id.recyclerView);
        click(item(docs, 1).findViewById(R.id.itemSelect)); // light (older)
        click(all, R.id.bottomBarMerge);
        // With one document selected, merging is refused with a toast asking for two files.
        assertEquals(app().getString(R.string.toast_string_please_select_2_files), ShadowToast.getTextOfLatestToast());
        click(item(docs, 0).findViewById(R.id.itemSelect)); // dark
        click(all, R.id.bottomBarMerge);
        // Confirms the merge dialog; the merge runs in the background until the finished toast
        // appears.
        click(dialogView(R.id.dlg_tb_btn_ok));
        waitUntil(() -> app().getString(R.string.toast_string_merge_finished).equals(ShadowToast.getTextOfLatestToast()));
        started = next();
        assertEquals(DocPreviewActivity.class.getName(), started.getComponent().getClassName());
        // The merged PDF becomes the document being edited and is first in the library list.
        MyDocData merged = MyDocManager.getInstance().getCurrentEditDoc();
        assertEquals(merged.getDocFile(), MyDocManager.getInstance().getDocDataList().get(0).getDocFile());
        // Page 1 is light and page 2 dark: the pages follow the order of selection, light first.
        assertEquals(0xE0, greyAtCentre(OfficeUtils.pdfToBitmapByIndex(0, merged.getDocFile())), 8);
        assertEquals(0x40, greyAtCentre(OfficeUtils.pdfToBitmapByIndex(1, merged.getDocFile())), 8);

        Activity preview = open(started);
        final RecyclerView pages = (RecyclerView) preview.findViewById(R.id.recyclerView);
        waitUntil(() -> pages.getAdapter().getItemCount() == 2);
        // Enters selection mode and selects only the second page before printing.
        click(preview, R.id.tv_select);
        click(item(pages, 1).findViewById(R.id.itemSelect));
        click(preview, R.id.llPrint);
        // Printing is asynchronous; ShadowPrintManager records the file handed to the print
        // manager.
        waitUntil(() -> ShadowPrintManager.lastPrinted() != null);
        File printed = ShadowPrintManager.lastPrinted();
        assertEquals(1, PdfUtils.getPdfPageCount(printed));
        // The printed file holds just the selected page, the dark one.
        assertEquals(0x40, greyAtCentre(OfficeUtils.pdfToBitmapByIndex(0, printed)), 8);
    }

    /** TXT to PDF: pick a text file, its text is the new PDF document, which opens. */
    @Test
    public void txtBecomesPdfDocument() throws Exception {
        MainActivity home = home();
        // The text mixes a Latin line and a Chinese line, written as UTF-8, so the PDF must keep
        // both scripts.
        File txt = new File(app().getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("Shopping list\n购物清单".getBytes("UTF-8"));
        }
        click(home, R.id.toolsButtonTxtToPDF);
        answer(home, next(), RESULT_OK, picked(txt));
        // The new PDF opens in the preview right after the pick.
        assertEquals(DocPreviewActivity.class.getName(), next().getComponent().getClassName());
        MyDocData doc = MyDocManager.getInstance().getCurrentEditDoc();
        assertEquals(doc.getDocFile(), MyDocManager.getInstance().getDocDataList().get(0).getDocFile());
        // The PDF is saved in the library folder and is both the edited document and first in the
        // list.
        assertEquals(ScanConstants.ALL_DOC_FILE_PATH, doc.getDocFile().getParent());
        try (PDDocument pdf = PDDocument.load(doc.getDocFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Shopping list") && text.contains("购物清单"));
        }
    }
}
