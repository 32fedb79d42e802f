package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.pdf;
import static com.melmeno.scannerpro.Jobs.started;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.receive.ReceivePDFConversionActivity;
import com.melmeno.scannerpro.receive.ReceivePdfActivity;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** PDFs opened with or shared to the app by other apps, and pages shared out again. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveJobTest {

    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    /** Starts the screen Android picks for an Intent another app sends (null when the app's manifest offers none). */
    private static Activity deliver(Intent intent) {
        // Resolution goes through the manifest's intent filters. Checking the target proves that
        // both VIEW and SEND of application/pdf reach ReceivePdfActivity, and setClassName then
        // makes open() start that class.
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(ReceivePdfActivity.class.getName(), target.activityInfo.name);
        return open(intent.setClassName(app(), target.activityInfo.name));
    }

    /**
     * A mail app opens a PDF with the app (VIEW, content Uri), a file app shares the same file (SEND,
     * file Uri): each is copied into the library under its own name and shown in ReceivePDFConversionActivity,
     * whose pages are shared out as JPGs; a file with no extension is taken in as a PDF; a file of the app's own
     * folder is not taken in again.
     */
    @Test
    public void openAndSharePdfIntoTheApp() throws Exception {
        Jobs.newApp();
        // Granted up front, since the SEND case below hands over a file Uri outside the app.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File contract = new File(otherApp.getRoot(), "contract.pdf");
        // A two-page PDF (the grid expects 2 items), moved out of the library so it stands where
        // another app's file would.
        assertTrue(pdf("made", 2, 1000000000L).renameTo(contract));
        Uri attachment = Uri.parse("content://com.example.mail.attachments/42/contract.pdf");
        // The content Uri now yields the file's bytes. A stream is read only once, so the
        // extension-less Uri below gets its own stream.
        shadowOf(app().getContentResolver()).registerInputStream(attachment, new FileInputStream(contract));

        Activity receive = deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/pdf"));
        // The receiving screen only passes the document on and closes.
        assertTrue(receive.isFinishing());
        final ReceivePDFConversionActivity pages = open(next());
        // The name comes from the Uri's last segment, "contract.pdf".
        assertEquals(new File(ScanConstants.ALL_DOC_FILE_PATH, "contract.pdf"),
                MyDocManager.getInstance().getCurrentEditDoc().getDocFile());
        final RecyclerView grid = (RecyclerView) pages.findViewById(R.id.recyclerView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 2;
            }
        });
        click(pages, R.id.btn_pdf_to_img);
        click(pages, R.id.tv_select_all_page);
        click(pages, R.id.buttonShare);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> jpgs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("[content://com.melmeno.scannerpro.provider/cache/contract_1.jpg, "
                + "content://com.melmeno.scannerpro.provider/cache/contract_2.jpg]", jpgs.toString());
        click(pages, R.id.tv_select);
        assertTrue(pages.isFinishing());

        deliver(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(contract)));
        open(next());
        // A second file of the same name gets "(1)" rather than replacing the first; two pages
        // shows the whole file was copied.
        assertEquals("contract(1)", MyDocManager.getInstance().getCurrentEditDoc().getDocName());
        assertEquals(2, MyDocManager.getInstance().getCurrentEditDoc().getPageCount());

        Uri noExtension = Uri.parse("content://com.example.mail.attachments/43/contract");
        shadowOf(app().getContentResolver()).registerInputStream(noExtension, new FileInputStream(contract));
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(noExtension, "application/pdf"));
        open(next());
        // With no extension the file is still taken in as a PDF, and the next free suffix is
        // "(2)".
        assertEquals("contract(2)", MyDocManager.getInstance().getCurrentEditDoc().getDocName());

        File own = new File(ScanConstants.ALL_DOC_FILE_PATH, "contract.pdf");
        // A file already in the library folder starts nothing, so no copy is made.
        assertTrue(deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(own), "application/pdf")).isFinishing());
        assertNull(next());
        // the app's own share of that document (its provider's content Uri) is not taken in again either
        assertTrue(deliver(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://com.melmeno.scannerpro.provider/docs/contract.pdf"))).isFinishing());
        assertNull(next());
        // Three PDFs: contract, contract(1) and contract(2). Neither delivery of the app's own
        // document added a file.
        assertEquals(3, new File(ScanConstants.ALL_DOC_FILE_PATH).list(new java.io.FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        }).length);
    }
}
