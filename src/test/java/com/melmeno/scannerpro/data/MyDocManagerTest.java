/*
 * Exercises the MyDocManager singleton against the real document folder. Files are written with
 * chosen modification times, a reload is requested, and the manager's list is read back by
 * document name. The first test covers ordering, type flags, thumbnail pairing, insertion at the
 * head, renaming a document with its thumbnail, and removal. The second covers a PDF without a
 * thumbnail that has per-page original JPEGs.
 */
package com.melmeno.scannerpro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.util.PdfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDocManagerTest {

    /**
     * The helpers do not create this folder; FileOutputStream throws if it is missing.
     */
    private final File docDir = new File(ScanConstants.ALL_DOC_FILE_PATH);
    private final MyDocManager manager = MyDocManager.getInstance();

    /**
     * The modification time is set after the stream is closed, because writing would reset it; the
     * list order depends on it.
     */
    private File write(String name, String content, long modified) throws Exception {
        File file = new File(docDir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /**
     * An iText document holding a single paragraph gives an unencrypted one-page PDF.
     */
    private File writePdf(String name, long modified) throws Exception {
        File file = new File(docDir, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("page one"));
        document.close();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Keeps the manager's list order; the names carry no extension, as the assertions show.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (MyDocData docData : manager.getDocDataList()) {
            names.add(docData.getDocName());
        }
        return names;
    }

    @Test
    public void findsAddsRenamesAndDeletesDocumentsOnDisk() throws Exception {
        // The times 1e9, 2e9 and 3e9 ms make report the newest and notes the oldest, so the
        // expected order is newest first. notes.jpg shares notes.txt's base name, so it is notes'
        // thumbnail rather than a document of its own.
        write("notes.txt", "line", 1000000000L);
        write("notes.jpg", "thumb", 1000000000L);
        write("table.xlsx", "xlsx", 2000000000L);
        writePdf("report.pdf", 3000000000L);
        manager.setNeedReloadAllSDCardDocData(true);

        assertEquals(Arrays.asList("report", "table", "notes"), names());
        List<MyDocData> docs = manager.getDocDataList();
        assertTrue(docs.get(0).isPdfFile() && !docs.get(0).isEncrypted());
        assertTrue(docs.get(1).isExcelFile());
        assertEquals(new File(docDir, "notes.jpg"), docs.get(2).getJpgFile());

        // insertDocDataToHead places the new entry at index 0 without a reload. Because its time
        // is now, a full reload also keeps it first. added.jpg is never written.
        File added = write("added.txt", "new", System.currentTimeMillis());
        manager.insertDocDataToHead(new MyDocData(added, new File(docDir, "added.jpg")));
        assertEquals("added", names().get(0));
        manager.setNeedReloadAllSDCardDocData(true);
        assertEquals(Arrays.asList("added", "report", "table", "notes"), names());

        // Index 3 is notes. reName moves both the text file and its thumbnail to the new base
        // name.
        MyDocData notes = manager.getDocDataList().get(3);
        assertTrue(notes.reName("minutes"));
        assertTrue(new File(docDir, "minutes.txt").exists() && new File(docDir, "minutes.jpg").exists());
        assertFalse(new File(docDir, "notes.txt").exists());

        // removeDocData deletes both files as well as the list entry, so the reload that follows
        // does not bring the entry back.
        manager.removeDocData(notes);
        assertFalse(new File(docDir, "minutes.txt").exists() || new File(docDir, "minutes.jpg").exists());
        assertEquals(Arrays.asList("added", "report", "table"), names());
        manager.setNeedReloadAllSDCardDocData(true);
        assertEquals(Arrays.asList("added", "report", "table"), names());
    }

    /** A PDF with no thumbnail yet is renamed whole; deleting a PDF of several pages deletes each page's original. */
    @Test
    public void renamesWithoutThumbnailAndDeletesEveryPageOriginal() throws Exception {
        // The document has a null thumbnail, and an original JPEG is saved for each of its pages
        // 0, 1 and 2.
        MyDocData album = new MyDocData(Jobs.pdf("album", 3, 1000000000L), null);
        for (int i = 0; i < 3; i++) {
            PdfUtils.savePdfOriginalJpegToLocal(Jobs.page("p" + i), "album", i);
        }
        assertTrue(album.reName("trip"));
        assertEquals(new File(docDir, "trip.pdf"), album.getDocFile());
        // The rename also carries the page originals over to the new name, for example album's
        // page 2 becomes trip_original_2.jpg.
        assertTrue(new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH, "trip_original_2.jpg").exists());

        manager.removeDocData(album);
        assertFalse(album.getDocFile().exists());
        // The folder ends up empty, which holds only if nothing else was stored there.
        assertEquals(0, new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH).list().length);
    }
}
