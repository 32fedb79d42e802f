/*
 * Drives the signature features through the app's own screens under Robolectric, then checks the
 * files those screens leave behind. The private helpers build the inputs in code: PDFs made with
 * PdfUtils, signature PNGs, and a photo of a signature on paper. They also measure results by
 * counting sampled pixels of a given tone in pages rendered with OfficeUtils. The tests sign a
 * page into a new PDF from Tools, sign a page in place from the preview, create signatures from
 * the pad, the camera and the gallery, and delete them. Each screen is reached by clicking, taking
 * the next started intent with next() and opening it with open(). Results of child screens are
 * handed back to their callers with Jobs.answer.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.signature.DocSignatureActivity;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.MySignatureManager;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.util.PdfUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;

/** Signatures, made and placed on PDF pages. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobTest {

    @After
    public void tearDown() {
        // CameraStandIn holds the picture for the camera in a static field, so it is cleared after
        // each test to keep one test's photo out of the next.
        CameraStandIn.setPictureFile(null);
    }

    @Before
    public void setUp() {
        // The managers are singletons that live across tests, so the document list is marked to be
        // reread from storage and the signature lists are refreshed before each test.
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        MySignatureManager.getInstance().updateAllDataList();
    }

    /** A PDF in the library made by the app's PdfUtils, one white page per entry, with the given text. */
    private static File pdf(String name, String... pages) {
        // The first page creates the PDF and each later page is appended to its tail. With no
        // pages, null is returned.
        File file = null;
        for (String text : pages) {
            // Jobs.page renders the text to an image file. The decoded bitmap is copied as a
            // mutable ARGB_8888 bitmap before PdfUtils gets it.
            Bitmap page = BitmapFactory.decodeFile(Jobs.page(name, text).getPath()).copy(Bitmap.Config.ARGB_8888, true);
            if (file == null) {
                file = PdfUtils.imgTransformPdfKeepImgSize(page, name);
            } else {
                PdfUtils.insertNewPageToPdfTail(file.getPath(), page);
            }
        }
        // The library is marked for reload so the screens list the new file.
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        return file;
    }

    /** A PDF with text, two pages, made by PdfUtils' TXT to PDF and put in the library. */
    private static File textPdf(String name) {
        StringBuilder text = new StringBuilder();
        // Sixty clause lines are enough text to fill two pages, which is checked below.
        for (int i = 1; i <= 60; i++) {
            text.append("Clause ").append(i).append(": the tenant pays the rent on the first day.\n");
        }
        File pdf = new File(ScanConstants.ALL_DOC_FILE_PATH, name + ".pdf");
        // The generated file is moved into the library folder. A failed rename fails the test at
        // once.
        assertTrue(PdfUtils.textTransformPdf(text.toString(), name).renameTo(pdf));
        assertEquals(2, PdfUtils.getPdfPageCount(pdf));
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        return pdf;
    }

    /** A saved signature: a black scribble on a transparent ground, as a PNG in the signature folder. */
    private static File signature(String name) {
        // The new bitmap starts fully transparent, and the default black paint draws one thick
        // diagonal stroke across it.
        Bitmap bitmap = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setStrokeWidth(14);
        new Canvas(bitmap).drawLine(20, 120, 380, 40, pen);
        return FileUtils.writeSignaturePNGFile(name + ".png", bitmap);
    }

    /** pixels darker than the paper */
    private static int dark(Bitmap b) {
        int n = 0;
        // Only every second row and column is read, so about a quarter of the pixels are sampled.
        // A pixel counts as dark when its red channel is below 100.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (Color.red(b.getPixel(x, y)) < 100) n++;
            }
        }
        return n;
    }

    /**
     * Tools → signature, a two-page PDF from the list, its second page, the saved signature placed, Save:
     * the signed page is a new one-page PDF at the head of the library, opened in DocPreviewActivity.
     */
    @Test
    public void signAPdf() {
        File contract = textPdf("contract");
        signature("mine");
        click(home(), R.id.toolsButtonSignature);
        Activity list = open(next());
        // The contract made above is the first entry of the document list.
        click(Jobs.item((RecyclerView) list.findViewById(R.id.recyclerView), 0));
        Activity pages = open(next());
        final RecyclerView pageList = (RecyclerView) pages.findViewById(R.id.pdf_list_view);
        // The page list fills in asynchronously, so the click waits until both pages are in the
        // adapter.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageList.getAdapter().getItemCount() == 2;
            }
        });
        // Index 1 picks the second page of the contract.
        click(Jobs.item(pageList, 1));
        final Activity sign = open(next());
        assertTrue(sign instanceof DocSignatureActivity);
        click(sign, R.id.btn_save);
        // Save finishes the signature screen, and the following started intent is the preview of
        // the result.
        Jobs.untilFinished(sign);
        Intent preview = next();
        assertEquals(DocPreviewActivity.class.getName(), preview.getComponent().getClassName());
        MyDocData signed = MyDocManager.getInstance().getCurrentEditDoc();
        // The signed page goes to a new file, while the contract file stays as it was.
        assertNotEquals(contract, signed.getDocFile());
        assertEquals(signed, MyDocManager.getInstance().getDocDataList().get(0));
        assertEquals(1, signed.getPageCount());
        Bitmap page = OfficeUtils.pdfToBitmapByIndex(0, signed.getDocFile());
        Bitmap original = OfficeUtils.pdfToBitmapByIndex(1, contract);
        // This matches the sample count of dark(), which reads one pixel in four. For example, an
        // 800x1000 render gives 200000 samples, so the bounds become 20000 and 40000.
        int pixels = original.getWidth() * original.getHeight() / 4;
        // The original page must show some text but stay mostly white: more than 500 dark samples
        // and fewer than a tenth of all samples.
        assertTrue(dark(original) > 500 && dark(original) < pixels / 10); // its text on a white page
        // The signed page needs at least 100 more dark samples than the original, which is the
        // signature, but stays below a fifth of the page.
        assertTrue(dark(page) > dark(original) + 100 && dark(page) < pixels / 5);
    }

    /** pixels of the signature colour 009 (blue) */
    private static int blue(Bitmap b) {
        // Like dark(), this reads one pixel in four. A pixel counts as blue when its blue channel
        // exceeds its red channel by more than 80, so black text and white paper are both left
        // out.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                if (Color.blue(c) > Color.red(c) + 80) n++;
            }
        }
        return n;
    }

    /**
     * A PDF opened from the home page, its page in DocPageDetailActivity, Signature, the saved signature in
     * blue, Save there and Save on the page: the page of the PDF now bears the blue signature.
     */
    @Test
    public void signOnePage() {
        File lease = pdf("lease", "THE LEASE");
        signature("mine");
        // Opens the PDF preview from the home page. The lease is the only document in the library.
        click(home(), R.id.rl_pdf_preview1);
        Activity preview = open(next());
        final RecyclerView pageList = (RecyclerView) preview.findViewById(R.id.recyclerView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageList.getAdapter().getItemCount() == 1;
            }
        });
        click(Jobs.item(pageList, 0));
        Intent started = next();
        final Activity detail = open(started);
        // The Signature button is pressed only once the detail screen has loaded its page bitmap
        // into mPageBitmap.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(detail, "mPageBitmap") != null;
            }
        });
        click(detail, R.id.buttonSignature);
        Intent signing = next();
        final Activity sign = open(signing);
        // Picks colour 009. The save waits until the loading view is gone, so the coloured
        // signature is ready first.
        click(sign, R.id.signature_color_009);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sign.findViewById(R.id.loadingView).getVisibility() != View.VISIBLE;
            }
        });
        click(sign, R.id.btn_save);
        Jobs.untilFinished(sign);
        // Robolectric does not deliver activity results on its own, so the signature screen's
        // result code and intent are handed to the detail screen under the request it started.
        Jobs.answer(detail, signing, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        click(detail, R.id.tv_save);
        Jobs.untilFinished(detail);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The lease keeps its one page, so the signature was written into the same file rather
        // than into a new document.
        assertEquals(1, PdfUtils.getPdfPageCount(lease));
        assertTrue(blue(OfficeUtils.pdfToBitmapByIndex(0, lease)) > 100);
    }

    /** The signature screen of the settings, as the user reaches it: home → settings → signature management. */
    private static Activity manageScreen() {
        // Each step opens the next started activity: home, then settings, then the signature
        // management screen.
        click(home(), R.id.settingButton);
        Activity settings = open(next());
        click(settings, R.id.tv_signature_manage);
        return open(next());
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are 0, and the meta state is 0. Only the action
        // and the coordinates vary between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A signature written on paper: a white sheet on a grey table with a thick dark scribble. */
    private static File paperSignature() {
        // A 900x1200 photo with a mid-grey table and a white sheet from (100,300) to (800,900).
        // Two strokes meet at (450,450) and form a V on the sheet.
        Bitmap photo = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(90, 90, 90));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(100, 300, 800, 900, paint);
        // The ink has a red channel of 20. That is below the 100 threshold used later to recognise
        // strokes in the cropped PNGs.
        paint.setColor(Color.rgb(20, 20, 60));
        paint.setStrokeWidth(16);
        canvas.drawLine(200, 700, 450, 450, paint);
        canvas.drawLine(450, 450, 700, 650, paint);
        File file = new File(Jobs.app().getCacheDir(), "paper.jpg");
        BitmapUtils.saveBitmapToLocal(file.getPath(), photo);
        return file;
    }

    /**
     * Signatures made from the settings' signature screen (Add): drawn on the pad in red, photographed
     * (CameraActivity, selectContent 14) and picked from the gallery (ChooseImageOrCameraActivity, selectContent 7),
     * the last two cropped in CropSignatureActivity: three PNGs with strokes on a transparent ground.
     */
    @Test
    public void createSignatures() {
        File paper = paperSignature();
        // The camera screen will return this file as its photo, and the same file is later
        // returned by the gallery picker.
        CameraStandIn.setPictureFile(paper);
        Activity manage = manageScreen();

        click(manage, R.id.tv_add_signature);
        click(Jobs.dialogView(R.id.btn_hand_write));
        Activity pad = open(next());
        click(pad, R.id.view_color_red);
        View board = pad.findViewById(R.id.view_signature);
        // One continuous stroke: a down event, two moves and an up event on the signature board.
        touch(board, MotionEvent.ACTION_DOWN, 40, 120);
        touch(board, MotionEvent.ACTION_MOVE, 120, 40);
        touch(board, MotionEvent.ACTION_MOVE, 200, 140);
        touch(board, MotionEvent.ACTION_UP, 300, 60);
        click(pad, R.id.btn_save);
        Jobs.untilFinished(pad);

        click(manage, R.id.tv_add_signature);
        click(Jobs.dialogView(R.id.btn_camera));
        Activity camera = open(next());
        Jobs.takePhoto(camera);
        Jobs.untilFinished(camera);
        Activity crop = open(next());
        click(crop, R.id.btn_confirm);
        Jobs.untilFinished(crop);

        click(manage, R.id.tv_add_signature);
        click(Jobs.dialogView(R.id.btn_media));
        Activity chooser = open(next());
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer carries a file URI to the paper photo, and that answer goes to the
        // chooser screen, which then starts the crop.
        Jobs.answer(chooser, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(paper)));
        crop = open(next());
        click(crop, R.id.btn_confirm);
        Jobs.untilFinished(crop);

        List<File> saved = MySignatureManager.getInstance().getSignatureFiles();
        assertEquals(3, saved.size());
        // Three list entries and exactly three files in the signature folder, so no extra file was
        // written.
        assertEquals(3, new File(FileUtils.getSignatureDirPath()).list().length);
        for (int i = 0; i < 3; i++) {
            Bitmap png = BitmapFactory.decodeFile(saved.get(i).getPath());
            // The corner pixel at (8,8) must be fully transparent, which shows the background was
            // removed.
            assertEquals(0, Color.alpha(png.getPixel(8, 8)));
            int strokes = 0;
            for (int y = 0; y < png.getHeight(); y++) {
                for (int x = 0; x < png.getWidth(); x++) {
                    int c = png.getPixel(x, y);
                    // Only fully opaque pixels count. Index 2 is expected to be the red pad
                    // signature, made first, so it must have red above 150 and green below 100.
                    // The other two crops are the dark paper ink, with red below 100.
                    if (Color.alpha(c) == 255 && (i == 2 ? Color.red(c) > 150 && Color.green(c) < 100 : Color.red(c) < 100)) strokes++;
                }
            }
            // The message gives the index and the count if the check fails. More than 500 stroke
            // pixels are required.
            assertTrue(i + ": " + strokes, strokes > 500);
        }
    }

    /** The signature screen lists the saved signatures; each delete removes one, the last leaves the empty view. */
    @Test
    public void manageSignatures() {
        File first = signature("first");
        signature("second");
        Activity manage = manageScreen();
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Deleting the second item leaves one, so the empty view stays hidden.
        click(Jobs.item(list, 1).findViewById(R.id.iv_delete));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, manage.findViewById(R.id.viewEmptySignature).getVisibility());
        click(Jobs.item(list, 0).findViewById(R.id.iv_delete));
        assertEquals(View.VISIBLE, manage.findViewById(R.id.viewEmptySignature).getVisibility());
        assertEquals(0, new File(FileUtils.getSignatureDirPath()).list().length);
        // Both files are gone from disk, not just from the list.
        assertTrue(!first.exists());
    }
}
