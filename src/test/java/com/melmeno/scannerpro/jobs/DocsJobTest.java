/*
 * End-to-end tests of the document library, driven through MainActivity and the screens it opens
 * with the Jobs helpers. Each test writes documents into ScanConstants.ALL_DOC_FILE_PATH with
 * chosen modification times, so the newest comes first on the home tiles and in the lists. It then
 * clicks views and checks started intents, dialogs, toasts, files on disk, and the
 * TOTAL_SAVE_TIMES preference read as the count of free uses. The local helpers add text files,
 * read and select list rows, confirm dialogs, and map share intents back to the files they carry.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.answer;
import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.item;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.pdf;
import static com.melmeno.scannerpro.Jobs.started;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melmeno.scannerpro.DocEditActivity;
import com.melmeno.scannerpro.DocPageDetailActivity;
import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.ExcelEditActivity;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.MyAllDocActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.pay.PayActivity;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import android.view.ViewGroup;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.shadows.ShadowPrintManager;

/** The document library: list, open, select, share, delete, merge, import, and the screens of one document. */
@RunWith(RobolectricTestRunner.class)
public class DocsJobTest {

    /**
     * Writes UTF-8 text to name.txt in the library folder, then sets the modification time after
     * closing, since the write would reset it.
     */
    static File txt(String name, String text, long modified) throws Exception {
        File file = new File(ScanConstants.ALL_DOC_FILE_PATH, name + ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads the file_name text of the row at the given adapter position.
     */
    static String name(RecyclerView list, int position) {
        return ((TextView) item(list, position).findViewById(R.id.file_name)).getText().toString();
    }

    /**
     * Clicks the row's itemSelect view; the tests switch the screen into select mode first.
     */
    static void select(RecyclerView list, int position) {
        click(item(list, position).findViewById(R.id.itemSelect));
    }

    /** Answers the latest confirmation dialog (MtgUIDialog) with its yes button. */
    static void confirm() {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tb_btn_ok));
    }

    /** The Intent the share sheet was given, and the file behind its (only) stream. */
    static Intent shared(Intent chooser) {
        // The chooser wraps the real share intent in EXTRA_INTENT, which is what is returned here.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Maps a provider URI back to a file. A first path segment of docs points to the library
     * folder, and any other segment points to PDF_AND_JPG_CACHE_PATH; the last segment is the file
     * name. For example, .../docs/c.txt maps to ALL_DOC_FILE_PATH/c.txt.
     */
    static File sharedFile(Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File dir = new File(uri.getPathSegments().get(0).equals("docs") ? ScanConstants.ALL_DOC_FILE_PATH
                : ScanConstants.PDF_AND_JPG_CACHE_PATH);
        return new File(dir, uri.getLastPathSegment());
    }

    /**
     * Returns 0 while the key is unset. The tests show that opening a PDF, the Merge PDF button
     * and the Import button each raise it by 1, and that a value of 5 leads to PayActivity
     * instead.
     */
    static int freeUses() {
        return SharedPreferencesUtil.getInt(app(), "TOTAL_SAVE_TIMES", 0);
    }

    /**
     * For waitUntil: true once the adapter holds exactly count items. The parameters are final so
     * the anonymous class can capture them.
     */
    static Callable<Boolean> pages(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        };
    }

    /** The newest document's screen, opened from the first home tile. */
    static <T extends Activity> T openFirst(MainActivity home) {
        // The first tile shows the newest document. The type T is inferred from the caller's
        // variable, so a mismatch fails there with ClassCastException.
        click(home, R.id.rl_pdf_preview1);
        return open(next());
    }

    /** The documents tab lists the library, filters it by type and opens a PDF, a counted free use; past them, PayActivity. */
    @Test
    public void browseFilterAndOpen() throws Exception {
        // With times 4e9, 3e9 and 2e9, the tiles read report, notes, old. Only three documents
        // exist, so tile 3 is visible and tile 4 is invisible.
        pdf("report", 2, 4000000000L);
        txt("notes", "minutes of the meeting", 3000000000L);
        pdf("old", 1, 2000000000L);
        MainActivity home = home();
        assertEquals("report", ((TextView) home.findViewById(R.id.fileName1)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_pdf_preview3).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.rl_pdf_preview4).getVisibility());

        // The docs tab lists all three documents. The TXT filter keeps notes, and the PDF filter
        // keeps report and old, newest first, so old sits at position 1.
        click(home, R.id.docsButton);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        click(home, R.id.buttonTxt);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("notes", name(list, 0));
        click(home, R.id.buttonPdf);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("old", name(list, 1));

        // Opening old starts DocPreviewActivity, makes old the current document and raises free
        // uses from 0 to 1.
        click(item(list, 1));
        assertEquals(DocPreviewActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("old", MyDocManager.getInstance().getCurrentEditDoc().getDocName());
        assertEquals(1, freeUses());

        // Once the count is at 5, opening a PDF starts PayActivity and nothing after it.
        SharedPreferencesUtil.putInt(app(), "TOTAL_SAVE_TIMES", 5);
        click(item(list, 0));
        assertEquals(PayActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());
    }

    /** An encrypted PDF is refused (the "file protected" dialog, no screen, no free use) wherever the app opens one. */
    @Test
    public void encryptedPdfIsRefusedWhereDocumentsOpen() {
        // locked is newer (2e9) than plain, so tile 1 shows the lock icon and tile 2 does not.
        File plain = pdf("plain", 1, 1000000000L);
        File locked = PdfUtils.encryptPDFFile(plain, "locked", "1234", "1234");
        locked.setLastModified(2000000000L);
        MainActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_locked_file_1).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.iv_locked_file_2).getVisibility());

        // The four ways in are: the home tile, the docs list, the Import result, and the Merge PDF
        // list in select mode. Refused opens add no use, so the count stays 0 here. The final 2
        // comes from pressing the Import and Merge PDF buttons.
        click(home, R.id.rl_pdf_preview1);
        assertRefused();
        click(home, R.id.docsButton);
        click(item((RecyclerView) home.findViewById(R.id.recyclerView), 0));
        assertRefused();
        assertEquals(0, freeUses());

        click(home, R.id.toolsButtonImportDocument);
        // answer delivers RESULT_OK with the locked file's URI to home for the picker intent it
        // started.
        answer(home, next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(locked)));
        assertRefused();

        click(home, R.id.toolsButtonMergePDF);
        MyAllDocActivity myPdfs = open(next());
        click(myPdfs, R.id.selectButton);
        click(item((RecyclerView) myPdfs.findViewById(R.id.recyclerView), 0));
        assertRefused();
        assertEquals(2, freeUses());
    }

    /**
     * Checks that the protected-file dialog is showing with its message, dismisses it with cancel,
     * and checks that no activity was started.
     */
    private static void assertRefused() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.dialog_string_tips_file_protected),
                ((TextView) dialog.findViewById(R.id.dlg_tb_tv_msg)).getText().toString());
        click(dialog.findViewById(R.id.dlg_tb_btn_cancel));
        assertFalse(dialog.isShowing());
        assertNull(next());
    }

    /** Documents selected in the list are shared together, two PDFs merged into a new one, a text deleted. */
    @Test
    public void selectShareMergeDelete() throws Exception {
        // The times put the rows in the order a, b, c, so position 2 is c.
        pdf("a", 1, 4000000000L);
        pdf("b", 2, 3000000000L);
        File c = txt("c", "text of c", 2000000000L);
        MainActivity home = home();
        click(home, R.id.docsButton);
        click(home, R.id.selectButton);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        select(list, 2);
        // A single selected file is shared with ACTION_SEND, its MIME type and a read grant on the
        // URI.
        click(home, R.id.bottomBarShare);
        Intent send = shared(next());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(c, sharedFile(send));
        // c stays selected, so adding a and b gives three files, sent with ACTION_SEND_MULTIPLE.
        // The expected URI order c, a, b matches the order of selection.
        select(list, 0);
        select(list, 1);
        click(home, R.id.bottomBarShare);
        send = shared(next());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("[content://com.melmeno.scannerpro.provider/docs/c.txt, content://com.melmeno.scannerpro.provider/docs/a.pdf, "
                + "content://com.melmeno.scannerpro.provider/docs/b.pdf]", uris.toString());

        // The merged document has 3 pages, the 1 from a plus the 2 from b, so the text file c adds
        // no page. The result is stored in the library, becomes the newest row, and counts one
        // use.
        click(home, R.id.bottomBarMerge);
        confirm();
        assertEquals(DocPreviewActivity.class.getName(), started().getComponent().getClassName());
        MyDocData merged = MyDocManager.getInstance().getCurrentEditDoc();
        assertEquals(3, merged.getPageCount());
        assertEquals(new File(ScanConstants.ALL_DOC_FILE_PATH), merged.getDocFile().getParentFile());
        assertEquals(1, freeUses());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(merged.getDocName(), name(list, 0));

        // After the merge the rows are merged, a, b, c, so position 3 is c.
        click(home, R.id.selectButton);
        select(list, 3);
        click(home, R.id.bottomBarDelete);
        confirm();
        assertFalse(c.exists());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(app().getString(R.string.toast_string_delete_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A PDF's pages in DocPreviewActivity: its first page shared as PDF, as JPG and as Word, printed, deleted (the
     * document's thumbnail is made again); a tap opens a page.
     */
    @Test
    public void previewSharePrintDeletePages() throws Exception {
        // The thumbnail bytes are kept so the test can show the thumbnail is remade once the first
        // page is gone.
        File report = pdf("report", 3, 1000000000L);
        DocPreviewActivity preview = openFirst(home());
        File thumbnail = MyDocManager.getInstance().getCurrentEditDoc().getJpgFile();
        byte[] firstPage = java.nio.file.Files.readAllBytes(thumbnail.toPath());
        RecyclerView pages = (RecyclerView) preview.findViewById(R.id.recyclerView);
        // Pages load asynchronously, so the test waits for all three rows before entering select
        // mode.
        waitUntil(pages(pages, 3));
        click(preview, R.id.tv_select);
        select(pages, 0);
        // PDF is the format selected when the share opens here, so the selected page alone comes
        // out as a one-page PDF.
        click(preview, R.id.buttonShare);
        click(preview, R.id.buttonShareToThired);
        Intent send = shared(started());
        assertEquals("application/pdf", send.getType());
        assertEquals(1, PdfUtils.getPdfPageCount(sharedFile(send)));

        ((RadioButton) preview.findViewById(R.id.radioButton2)).setChecked(true);
        click(preview, R.id.buttonShare);
        click(preview, R.id.buttonShareToThired);
        send = shared(started());
        assertEquals("image/jpeg", send.getType());
        assertEquals(1470, BitmapFactory.decodeFile(sharedFile(send).getPath()).getWidth());

        ((RadioButton) ((ViewGroup) preview.findViewById(R.id.radioButton1).getParent()).getChildAt(2)).setChecked(true);
        click(preview, R.id.buttonShare);
        click(preview, R.id.buttonShareToThired);
        File docx = sharedFile(shared(started()));
        assertTrue(docx.getName().endsWith(".docx"));
        assertEquals(1, new XWPFDocument(new FileInputStream(docx)).getAllPictures().size());

        // Printing finishes asynchronously; the printed PDF holds only the selected page.
        click(preview, R.id.llPrint);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowPrintManager.lastPrinted() != null;
            }
        });
        assertEquals(1, PdfUtils.getPdfPageCount(ShadowPrintManager.lastPrinted()));

        // Deleting page 0 leaves 2 pages in both the list and the file and changes the first page,
        // so the thumbnail bytes differ. A tap on row 1 passes position 1 and the PDF path as
        // extras.
        click(preview, R.id.buttonDelete);
        confirm();
        waitUntil(pages(pages, 2));
        assertEquals(2, PdfUtils.getPdfPageCount(report));
        assertFalse(java.util.Arrays.equals(firstPage, java.nio.file.Files.readAllBytes(thumbnail.toPath())));
        click(item(pages, 1));
        Intent detail = next();
        assertEquals(DocPageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("DocPageDetailPosition", -1));
        assertEquals(report.getPath(), detail.getStringExtra("DocPageDetailFilePath"));
    }

    /** Renaming a document refuses a name another document has (both stay as they were) and takes a new one. */
    @Test
    public void renameRefusesTheNameOfAnotherDocument() {
        // report is newer, so openFirst opens it; other has 2 pages so any overwrite would show.
        File report = pdf("report", 1, 2000000000L);
        File other = pdf("other", 2, 1000000000L);
        DocPreviewActivity preview = openFirst(home());
        File thumbnail = MyDocManager.getInstance().getCurrentEditDoc().getJpgFile();
        assertTrue(thumbnail.exists());

        click(preview, R.id.ll_edit_file_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_text_input)).setText("other");
        click(dialog.findViewById(R.id.btn_confirm));
        assertEquals(app().getString(R.string.dialog_string_rename_duplicate_tips), ShadowToast.getTextOfLatestToast());
        assertEquals("report", ((TextView) preview.findViewById(R.id.tv_file_name)).getText().toString());
        assertTrue(report.exists() && thumbnail.exists());
        assertEquals(2, PdfUtils.getPdfPageCount(other));

        // The same dialog instance from the first attempt is reused, so the rename dialog must be
        // shown again rather than replaced by a new one.
        click(preview, R.id.ll_edit_file_name);
        ((EditText) dialog.findViewById(R.id.et_text_input)).setText("季度报告");
        click(dialog.findViewById(R.id.btn_confirm));
        assertEquals(app().getString(R.string.dialog_string_rename_success), ShadowToast.getTextOfLatestToast());
        // The rename moves both report.pdf and its thumbnail to the new base name.
        assertFalse(report.exists() || thumbnail.exists());
        assertTrue(new File(ScanConstants.ALL_DOC_FILE_PATH, "季度报告.pdf").exists());
        assertTrue(new File(ScanConstants.ALL_DOC_FILE_PATH, "季度报告.jpg").exists());
    }

    /** One page in DocPageDetailActivity: saved to the gallery, shared as JPG, exported as a PDF; unedited, no change. */
    @Test
    public void pageDetailSaveShareExport() {
        pdf("report", 2, 1000000000L);
        DocPreviewActivity preview = openFirst(home());
        final RecyclerView pages = (RecyclerView) preview.findViewById(R.id.recyclerView);
        // The detail screen loads its image asynchronously, so the test waits until the zoom view
        // has a drawable.
        waitUntil(pages(pages, 2));
        click(item(pages, 1));
        final DocPageDetailActivity detail = open(next());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) detail.findViewById(R.id.zoom_image_view)).getDrawable() != null;
            }
        });
        assertEquals(View.GONE, detail.findViewById(R.id.ll_edit_layout).getVisibility());

        // Saving to the gallery finishes asynchronously and ends with a toast. Its MediaStore
        // insert names the file after the document and page position 1 and uses the DCIM/ relative
        // path.
        click(detail, R.id.buttonSaveGallery);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app().getString(R.string.toast_string_save_success), ShadowToast.getTextOfLatestToast());
        ContentValues saved = shadowOf(app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("report_1.jpg", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("DCIM/", saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        click(detail, R.id.buttonShare);
        ((RadioButton) detail.findViewById(R.id.radioButton2)).setChecked(true);
        click(detail, R.id.buttonShareToThired);
        Intent send = shared(started());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(BitmapFactory.decodeFile(sharedFile(send).getPath()));

        // The format is chosen after the share panel opens, first JPG and then PDF. A single page
        // gives a one-page PDF.
        click(detail, R.id.buttonShare);
        ((RadioButton) detail.findViewById(R.id.radioButton1)).setChecked(true);
        click(detail, R.id.buttonShareToThired);
        send = shared(started());
        assertEquals("application/pdf", send.getType());
        assertEquals(1, PdfUtils.getPdfPageCount(sharedFile(send)));

        // Saving with no edits returns RESULT_CANCELED and finishes the screen.
        click(detail, R.id.tv_save);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
    }

    /** A text document opened from home in DocEditActivity: copied, edited and saved, shared, deleted. */
    @Test
    public void editCopyShareDeleteText() throws Exception {
        File notes = txt("notes", "first line", 1000000000L);
        DocEditActivity edit = openFirst(home());
        EditText text = (EditText) edit.findViewById(R.id.et_doc_text);
        // The editor shows the file's text followed by a newline, and the copy button copies that
        // same text.
        assertEquals("first line\n", text.getText().toString());
        click(edit, R.id.buttonCopy);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first line\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        text.setText("first line\nsecond line");
        // Share writes the edited text back first, exactly as typed and without a trailing
        // newline, and then shares the file itself.
        click(edit, R.id.buttonShare);
        assertEquals("first line\nsecond line", new String(java.nio.file.Files.readAllBytes(notes.toPath()), "UTF-8"));
        assertEquals(notes, sharedFile(shared(next())));
        text.setText("edited");
        edit.onBackPressed(); // the phone's Back key saves as the back button does
        assertEquals("edited", new String(java.nio.file.Files.readAllBytes(notes.toPath()), "UTF-8"));

        // Reopening from home finds the same document, since it is the only one.
        edit = openFirst(home());
        click(edit, R.id.buttonDelete);
        confirm();
        assertFalse(notes.exists());
        assertTrue(edit.isFinishing());
    }

    /** A table document opened from home in ExcelEditActivity: printed (as PDF), shared, deleted. */
    @Test
    public void tablePrintShareDelete() throws Exception {
        // A real workbook with one cell is built with Apache POI, so the table is the only
        // document and takes the first tile.
        File table = new File(ScanConstants.ALL_DOC_FILE_PATH, "table.xlsx");
        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("Quarter sales");
        FileOutputStream out = new FileOutputStream(table);
        workbook.write(out);
        out.close();
        ExcelEditActivity excel = openFirst(home());

        click(excel, R.id.buttonPrint);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowPrintManager.lastPrinted() != null;
            }
        });
        // The printed file is a PDF whose name ends in _table.pdf and holds at least one page.
        assertTrue(ShadowPrintManager.lastPrinted().getName().endsWith("_table.pdf"));
        assertTrue(PdfUtils.getPdfPageCount(ShadowPrintManager.lastPrinted()) >= 1);

        click(excel, R.id.buttonShare);
        assertEquals(table, sharedFile(shared(next())));

        click(excel, R.id.buttonDelete);
        confirm();
        assertFalse(table.exists());
        assertTrue(excel.isFinishing());
    }

    /** Tools > Merge PDF opens My PDFs in select mode, PDFs only; two merged into a new document that opens. */
    @Test
    public void myPdfsMerge() throws Exception {
        // The Merge PDF button sets isMergePDF and counts one use. My PDFs then lists only the 2
        // PDFs. Merging a (1 page) and b (2 pages) gives 3 pages and a third row, with no further
        // use counted.
        pdf("a", 1, 4000000000L);
        pdf("b", 2, 3000000000L);
        txt("c", "text", 2000000000L);
        MainActivity home = home();
        click(home, R.id.toolsButtonMergePDF);
        Intent intent = next();
        assertTrue(intent.getBooleanExtra("isMergePDF", false));
        assertEquals(1, freeUses());
        MyAllDocActivity myPdfs = open(intent);
        RecyclerView list = (RecyclerView) myPdfs.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        select(list, 0);
        select(list, 1);
        click(myPdfs, R.id.bottomBarMerge);
        confirm();
        assertEquals(DocPreviewActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(3, MyDocManager.getInstance().getCurrentEditDoc().getPageCount());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(1, freeUses());
    }

    /** Tools > Import document: a file that is no PDF is refused; a picked PDF is copied into the library and opened. */
    @Test
    public void importPdf() throws Exception {
        // The PDF is built in the library and then moved to the cache folder, so the import starts
        // from outside the library. notes.txt is an empty non-PDF file.
        File download = new File(app().getCacheDir(), "contract.pdf");
        assertTrue(pdf("contract", 2, 1000000000L).renameTo(download));
        File notes = new File(app().getCacheDir(), "notes.txt");
        assertTrue(notes.createNewFile());
        MainActivity home = home();

        click(home, R.id.toolsButtonImportDocument);
        Intent picker = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        // A non-PDF result gets the select-a-PDF toast and opens nothing.
        answer(home, picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(app().getString(R.string.toast_string_please_select_pdf_file), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        click(home, R.id.toolsButtonImportDocument);
        answer(home, next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(download)));
        assertEquals(DocPreviewActivity.class.getName(), next().getComponent().getClassName());
        MyDocData imported = MyDocManager.getInstance().getCurrentEditDoc();
        assertEquals(new File(ScanConstants.ALL_DOC_FILE_PATH), imported.getDocFile().getParentFile());
        assertEquals(2, imported.getPageCount());
        // The source file is still there afterwards, so the import copied it. Two presses of
        // Import, the first refused, leave two uses counted.
        assertTrue(imported.getJpgFile().exists() && download.exists());
        assertEquals(2, freeUses());
    }
}
