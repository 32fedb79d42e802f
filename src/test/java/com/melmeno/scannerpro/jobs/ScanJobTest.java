package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.answer;
import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.pay.PayActivity;
import com.melmeno.scannerpro.scan.CameraActivity;
import com.melmeno.scannerpro.scan.ReEditDocumentActivity;
import com.melmeno.scannerpro.scan.ReEditPageActivity;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.PdfUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import cn.hzw.doodle.util.BitmapAnnotationUtil;

import standin.camera.CameraStandIn;
import standin.cloud.CloudServer;

/** Camera scan and edit (and a camera page added to a PDF: the same capture screen). */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    @Before
    public void reset() {
        // The crop caches are held outside this test's instance. Clearing them and the current
        // document keeps pages from an earlier test out of this one, and makes finish() return the
        // document saved here.
        CropCacheUtil.clear();
        CropCacheUtil.clearJpegCache();
        MyDocManager.getInstance().setCurrentEditDoc(null);
    }

    /** A photographed sheet: paper of the given colour, 640x920, turned by some degrees on a dark table, text top-left. */
    static Bitmap sheet(int paper, float degrees, String... lines) {
        Bitmap picture = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(50, 50, 50));
        // The turn is about the picture's centre, and the 640×920 sheet at 130..770 × 140..1060 is
        // turned with its text. At 8°, a corner lies at most 320·cos8 + 460·sin8 ≈ 381 px across
        // and 320·sin8 + 460·cos8 ≈ 500 px down from the centre, inside the 450 × 600
        // half-picture, so table shows on every side.
        canvas.rotate(degrees, 450, 600);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(paper);
        canvas.drawRect(130, 140, 770, 1060, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(44);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 170, 230 + i * 70, paint);
        }
        return picture;
    }

    static File save(Bitmap picture, String name) {
        File file = new File(app().getCacheDir(), name + ".jpg");
        BitmapUtils.saveBitmapToLocal(file.getPath(), picture);
        return file;
    }

    /** The next screen started, waiting for work in the background to start it. */
    static Intent started() {
        final Intent[] intent = new Intent[1];
        // next() takes the Intent off the queue, so the one that ended the wait is kept in the
        // array; a lambda cannot assign a local.
        waitUntil(() -> (intent[0] = next()) != null);
        return intent[0];
    }

    /** Takes the camera's picture on the capture screen and confirms the page found on it. */
    static void take(final Activity camera) {
        // Take is pressed only after the camera's capture session is set.
        waitUntil(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "camera2Manager"), "mCaptureSession") != null);
        click(camera, R.id.iv_camera_take);
        final View crop = camera.findViewById(R.id.ll_crop_layout);
        waitUntil(() -> crop.getVisibility() == View.VISIBLE);
        click(camera, R.id.scanButtonOk);
        // After the confirm, the screen either closes (one shot) or hides the crop and stays open
        // for another shot, as for the ID card's back.
        waitUntil(() -> camera.isFinishing() || crop.getVisibility() != View.VISIBLE);
    }

    /** The result screen's "finish": the document saved, DocPreviewActivity started; the document. */
    static MyDocData finish(Activity result) {
        click(result, R.id.tv_finish);
        // started() rather than next(), because the document is saved in the background before the
        // preview starts.
        assertEquals(DocPreviewActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(result.isFinishing());
        return MyDocManager.getInstance().getCurrentEditDoc();
    }

    static Bitmap page(MyDocData doc, int index) {
        return OfficeUtils.pdfToBitmapByIndex(index, doc.getDocFile());
    }

    /** The first page's width in PDF points (A4: 595). */
    static int pointWidth(File pdf) throws Exception {
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
        PdfRenderer.Page page = renderer.openPage(0);
        int width = page.getWidth();
        page.close();
        renderer.close();
        return width;
    }

    /** How many pixels sampled in the band [top, bottom) (fractions of the height, a 4% edge left out) pass the test. */
    static int count(Bitmap b, float top, float bottom, java.util.function.IntPredicate test) {
        int n = 0;
        // Every third pixel in both directions; x runs from width/25 to 24·width/25. For a width
        // of 640, that is x from 25 up to 614.
        for (int y = (int) (top * b.getHeight()); y < bottom * b.getHeight(); y += 3) {
            for (int x = b.getWidth() / 25; x < b.getWidth() * 24 / 25; x += 3) {
                if (test.test(b.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    static boolean dark(int c) {
        // Below 90 on every channel: text and the table (50) count, paper does not.
        return Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 90;
    }

    static boolean white(int c) {
        return Color.red(c) > 215 && Color.green(c) > 215 && Color.blue(c) > 215;
    }

    /**
     * Scan a document with the camera and save it as PDF. The sheet lies turned on the table: the scan finds its
     * corners and straightens it (the page keeps the paper's 640:920 shape, no table left at its corners, the text
     * stays at the top); the "original" filter keeps its colours. The straightened page is kept for editing later.
     */
    @Test
    public void scanDocumentToPdf() {
        MainActivity home = home();
        CameraStandIn.setPictureFile(save(sheet(Color.WHITE, 8, "Invoice 42", "Total 17"), "invoice"));
        click(home, R.id.cameraButton);
        Intent start = next();
        assertEquals(15, start.getIntExtra("selectContent", 0));
        take(open(start));
        Activity result = open(started());
        click(result, R.id.iv_filter);
        click(result, R.id.bottomFilterOriginal);
        MyDocData doc = finish(result);

        assertEquals(1, PdfUtils.getPdfPageCount(doc.getDocFile()));
        Bitmap page = page(doc, 0);
        // The paper's 920/640 = 1.4375, not the photo's 1200/900 ≈ 1.333, so the page is cropped
        // to the sheet.
        assertEquals(920 / 640f, page.getHeight() / (float) page.getWidth(), 0.02);
        // Points 2% in from each corner must be paper; a sheet left turned would show dark table
        // in those corners.
        int w = page.getWidth() - 1, h = page.getHeight() - 1, in = w / 50;
        for (int[] p : new int[][]{{in, in}, {w - in, in}, {in, h - in}, {w - in, h - in}}) {
            assertTrue("paper at " + p[0] + "," + p[1], white(page.getPixel(p[0], p[1])));
        }
        // The text baselines sit at (230−140)/920 ≈ 0.10 and (300−140)/920 ≈ 0.17 of the sheet,
        // inside 0.05–0.25. A page upside down would put them near 0.83–0.90 and fail the next
        // line.
        assertTrue(count(page, 0.05f, 0.25f, ScanJobTest::dark) > 100);
        assertEquals(0, count(page, 0.4f, 0.95f, ScanJobTest::dark));
        // The kept page photo is the straightened sheet, not the raw 900×1200 picture.
        Bitmap photo = BitmapFactory.decodeFile(PdfUtils.getPageOriginalJpegFile(doc.getFileName(), 0).getPath());
        assertEquals(920 / 640f, photo.getHeight() / (float) photo.getWidth(), 0.02);
    }

    /**
     * The scan's defaults: SettingActivity's "A4 as default" gives the scan an A4 page; with "save default" on, the
     * filter and the black-and-white beauty chosen in one scan are what the next scan starts with.
     */
    @Test
    public void scanDefaultsAreKeptForTheNextScan() throws Exception {
        MainActivity home = home();
        click(home, R.id.settingButton);
        Activity setting = open(next());
        click(setting, R.id.cb_a4_size_default);
        CameraStandIn.setPictureFile(Jobs.page("defaults", "Minutes"));

        click(home, R.id.cameraButton);
        take(open(next()));
        Activity result = open(started());
        // Both "save default" switches are on when the grey filter and the whitening of 60 are
        // chosen.
        click(result, R.id.rl_enable_default_beauty);
        click(result, R.id.iv_beauty);
        ((SeekBar) result.findViewById(R.id.seek_enhance_white)).setProgress(60);
        click(result, R.id.rl_enable_default_filter);
        click(result, R.id.iv_filter);
        click(result, R.id.bottomFilterGray);
        // 595 points is the A4 width, set by the setting ticked above.
        assertEquals(595, pointWidth(finish(result).getDocFile()));

        click(home, R.id.cameraButton);
        take(open(next()));
        result = open(started());
        // The second scan opens with grey as its filter.
        assertEquals(View.VISIBLE, result.findViewById(R.id.iv_filter_border_gray).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.iv_filter_border_wb).getVisibility());
        click(result, R.id.bottomFilterWB);
        // The whitening chosen in the first scan is what the second shows after switching to
        // black-and-white.
        assertEquals(60, ((SeekBar) result.findViewById(R.id.seek_enhance_white)).getProgress());
    }

    /**
     * An ID card's front and back, taken one after the other, laid out on one A4 page: the front (red) above,
     * the back (blue) below; no page photo is kept.
     */
    @Test
    public void idCardFrontAndBackToA4() throws Exception {
        MainActivity home = home();
        click(home, R.id.topButtonIDCard);
        Intent start = next();
        assertEquals(10, start.getIntExtra("selectContent", 0));
        CameraActivity camera = open(start);
        CameraStandIn.setPictureFile(save(card(Color.rgb(240, 150, 150)), "front"));
        // The capture screen stays open after the front and asks for the back.
        take(camera);
        assertEquals(camera.getString(R.string.tips_take_card_back),
                ((TextView) camera.findViewById(R.id.tv_camera_tips)).getText().toString());
        CameraStandIn.setPictureFile(save(card(Color.rgb(150, 170, 240)), "back"));
        take(camera);
        MyDocData doc = finish(open(started()));

        assertEquals(595, pointWidth(doc.getDocFile()));
        Bitmap page = page(doc, 0);
        // The front (240,150,150) has red − blue = 90 and the back (150,170,240) has blue − red =
        // 90, both over 50. Each colour must fill its own half and be absent from the other.
        assertTrue(count(page, 0, 0.5f, ScanJobTest::red) > 1000);
        assertEquals(0, count(page, 0, 0.5f, ScanJobTest::blue));
        assertTrue(count(page, 0.5f, 1, ScanJobTest::blue) > 1000);
        assertEquals(0, count(page, 0.5f, 1, ScanJobTest::red));
        // An ID card page keeps no page photo.
        assertNull(PdfUtils.getPageOriginalJpegFile(doc.getFileName(), 0));
    }

    static Bitmap card(int colour) {
        Bitmap picture = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(50, 50, 50));
        Paint paint = new Paint();
        paint.setColor(colour);
        canvas.drawRect(130, 400, 770, 806, paint);
        return picture;
    }

    static boolean coloured(int c) {
        // Over 20 between red and blue counts as colour; grey pixels give 0.
        return Math.abs(Color.red(c) - Color.blue(c)) > 20;
    }

    static boolean red(int c) {
        return Color.red(c) - Color.blue(c) > 50;
    }

    static boolean blue(int c) {
        return Color.blue(c) - Color.red(c) > 50;
    }

    /**
     * Erase handwriting from a test paper: the cloud service takes the blue answers off, the print stays.
     * Three free uses of each of the two buttons: the fourth opens PayActivity.
     */
    @Test
    public void eraseHandwritingFromTestPaper() throws Exception {
        // Started before the home page, so the erase request finds a server to answer it.
        CloudServer.start();
        MainActivity home = home();
        Bitmap paper = sheet(Color.WHITE, 0, "1. 3 + 4 =", "2. 12 - 5 =");
        Paint pen = new Paint();
        pen.setColor(Color.rgb(30, 60, 220));
        pen.setStrokeWidth(8);
        // The strokes (30,60,220) pass blue() with 190 but not dark(), so the dark counts check
        // the print and the blue count checks the erasing. The second stroke lies in the lower
        // band that must stay clean.
        new Canvas(paper).drawLine(450, 200, 600, 240, pen);
        new Canvas(paper).drawLine(450, 600, 650, 700, pen);
        CameraStandIn.setPictureFile(save(paper, "test-paper"));
        click(home, R.id.topButtonEraseHandWrite);
        Intent start = next();
        assertTrue(start.getBooleanExtra("isOpenEraserHandWrite", false));
        assertEquals(20, start.getIntExtra("selectContent", 0));
        take(open(start));
        final Activity result = open(started());
        // The cloud answer arrives in the background; the result screen sets this field when it is
        // in.
        waitUntil(() -> ReflectionHelpers.getField(result, "isTestPaperScanSuccess"));
        Bitmap page = page(finish(result), 0);
        assertTrue(count(page, 0, 0.3f, ScanJobTest::dark) > 100);
        assertEquals(0, count(page, 0.4f, 0.95f, ScanJobTest::dark));
        assertEquals(0, count(page, 0, 1, ScanJobTest::blue));

        for (int id : new int[]{R.id.topButtonEraseHandWrite, R.id.topButton_TestPaper}) {
            // The scan above used the eraser's first free use, so it gets uses 2–3 here; the test
            // paper button counts separately, from 1.
            for (int use = id == R.id.topButtonEraseHandWrite ? 2 : 1; use <= 3; use++) {
                click(home, id);
                assertEquals(CameraActivity.class.getName(), next().getComponent().getClassName());
            }
            click(home, id);
            assertEquals(PayActivity.class.getName(), next().getComponent().getClassName());
        }
    }

    /**
     * Gallery pictures into one PDF: a picture picked from the gallery, a second page added with the camera on
     * the multi-page screen, both saved in order with their page photos.
     */
    @Test
    public void galleryImagesToMultiPagePdf() {
        MainActivity home = home();
        Bitmap blue = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.rgb(40, 80, 200));
        click(home, R.id.toolsImageToPdf);
        Intent pick = next();
        answer(home, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(save(blue, "gallery"))));
        Activity pages = open(started());
        CameraStandIn.setPictureFile(Jobs.page("second", "Page two"));
        click(pages, R.id.btn_right);
        click(pages, R.id.btn_re_take_picture);
        Intent add = next();
        // The camera is started for a result, and its answer is handed back below by answer().
        assertEquals(1007, shadowOf(pages).getNextStartedActivityForResult().requestCode);
        Activity camera = open(add);
        take(camera);
        // The camera's result is passed to the page screen by hand, as it would be on returning.
        answer(pages, add, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        click(pages, R.id.btn_save_to_pdf);
        assertEquals(DocPreviewActivity.class.getName(), started().getComponent().getClassName());

        MyDocData doc = MyDocManager.getInstance().getCurrentEditDoc();
        assertEquals(2, PdfUtils.getPdfPageCount(doc.getDocFile()));
        assertTrue(blue(page(doc, 0).getPixel(700, 1000)));
        assertTrue(white(page(doc, 1).getPixel(700, 1000)));
        assertTrue(PdfUtils.getPageOriginalJpegFile(doc.getFileName(), 1).exists());
    }

    /** A library document of one scanned page (as a camera scan leaves it), opened in DocPreviewActivity. */
    static Activity preview(Bitmap scan) {
        // nanoTime gives each call a fresh document name.
        String name = "doc" + System.nanoTime();
        File pdf = PdfUtils.imgTransformPdfKeepImgSize(scan, name);
        // The page photo is saved the way a camera scan leaves it; re-editing reads this photo.
        PdfUtils.savePdfOriginalJpegToLocal(scan, name, 0);
        MyDocData doc = new MyDocData(pdf, null);
        MyDocManager.getInstance().insertDocDataToHead(doc);
        MyDocManager.getInstance().setCurrentEditDoc(doc);
        final Activity preview = open(new Intent(app(), DocPreviewActivity.class));
        waitUntil(() -> preview.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
        return preview;
    }

    /** Add a camera page to an existing PDF: the page taken becomes the document's second page. */
    @Test
    public void addCameraPageToPdf() {
        Jobs.home();
        Bitmap first = Bitmap.createBitmap(700, 1000, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.rgb(40, 80, 200));
        final Activity preview = preview(first);
        CameraStandIn.setPictureFile(Jobs.page("added", "Appendix"));
        click(preview, R.id.btn_add_page);
        Intent add = next();
        Activity camera = open(add);
        take(camera);
        answer(preview, add, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        MyDocData doc = MyDocManager.getInstance().getCurrentEditDoc();
        // The page is added in the background, so the wait is for the PDF itself to have two
        // pages.
        waitUntil(() -> PdfUtils.getPdfPageCount(doc.getDocFile()) == 2);
        assertTrue(white(page(doc, 1).getPixel(700, 1000)));
        assertTrue(PdfUtils.getPageOriginalJpegFile(doc.getFileName(), 1).exists());
    }

    /**
     * Re-edit one page of a document: page detail, edit; the crop tool (CropActivity, no automatic corners: the
     * whole photo unless the user moves them), the grey filter and a watermark; back to the page detail, which saves
     * the page into the PDF.
     */
    @Test
    public void reEditPageImage() {
        Jobs.home();
        Activity preview = preview(sheet(Color.rgb(250, 240, 200), 0, "Notes"));
        RecyclerView list = (RecyclerView) preview.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so it creates its child views; getChildAt(0)
        // needs one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        click(list.getChildAt(0));
        Intent detailStart = next();
        final Activity detail = open(detailStart);
        waitUntil(() -> detail.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
        click(detail, R.id.buttonEdit);
        Intent editStart = next();
        final Activity edit = open(editStart);
        click(edit, R.id.iv_crop);
        Intent cropStart = next();
        Activity crop = open(cropStart);
        // Confirmed with the corners untouched: the whole photo is kept.
        click(crop, R.id.btn_confirm);
        answer(edit, cropStart, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        click(edit, R.id.iv_filter);
        click(edit, R.id.bottomFilterGray);
        click(edit, R.id.iv_watermark);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_text_input)).setText("COPY");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        click(edit, R.id.tv_finish);
        waitUntil(edit::isFinishing);
        answer(detail, editStart, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        click(detail, R.id.tv_save);
        waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        Bitmap page = page(MyDocManager.getInstance().getCurrentEditDoc(), 0);
        // 1200/900 ≈ 1.333, the whole photo, where a crop to the sheet would give 920/640 ≈ 1.44.
        assertEquals(1200 / 900f, page.getHeight() / (float) page.getWidth(), 0.01);
        // The yellowish paper (250,240,200) has red − blue = 50 > 20, so no coloured pixel left
        // means the grey filter was applied.
        assertEquals(0, count(page, 0, 1, ScanJobTest::coloured));
        // Mid-grey pixels (red 150–235) in the lower half, where the sheet has no text, come from
        // the watermark.
        assertTrue(count(page, 0.5f, 1, c -> Color.red(c) > 150 && Color.red(c) < 235) > 500);
    }

    /** One picture from the gallery that can't be read (gone from the gallery): the app says so and closes the screen. */
    @Test
    public void unreadableGalleryPicture() {
        MainActivity home = home();
        // Called by reflection, since no button calls startScan. "gone.jpg" is never written.
        ReflectionHelpers.callInstanceMethod(home, "startScan", ReflectionHelpers.ClassParameter.from(int.class, 5));
        Activity choose = open(next());
        answer(choose, next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.jpg"))));
        assertEquals(app().getString(R.string.toast_string_image_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(choose.isFinishing());
    }

    /**
     * One picture from the gallery, cropped and saved as a PDF (ChooseImageOrCameraActivity with ScanFragment and
     * ResultFragment). No button reaches it: MainActivity.startScan(5), which no button calls, starts it here.
     */
    @Test
    public void galleryPictureCropToPdf() {
        MainActivity home = home();
        ReflectionHelpers.callInstanceMethod(home, "startScan", ReflectionHelpers.ClassParameter.from(int.class, 5));
        Intent start = next();
        final Activity choose = open(start);
        Intent pick = next();
        answer(choose, pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(save(sheet(Color.rgb(250, 240, 200), 8, "Receipt"), "picked"))));
        click(choose, R.id.scanButtonPdf);
        // The save button exists only once the result view is shown.
        waitUntil(() -> choose.findViewById(R.id.saveButton) != null);
        click(choose, R.id.grayMode);
        // Filtering runs in the background; the save waits until its loading view is hidden.
        final View filtering = choose.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.loading_view);
        waitUntil(() -> filtering.getVisibility() != View.VISIBLE);
        click(choose, R.id.saveButton);
        waitUntil(choose::isFinishing);
        Jobs.draw(choose);
        // The choose screen's result is handed back to the home page, which then opens the
        // preview.
        answer(home, start, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals(DocPreviewActivity.class.getName(), next().getComponent().getClassName());
        Bitmap page = page(MyDocManager.getInstance().getCurrentEditDoc(), 0);
        assertEquals(920 / 640f, page.getHeight() / (float) page.getWidth(), 0.02);
        assertTrue(count(page, 0.05f, 0.25f, ScanJobTest::dark) > 100);
        assertEquals(0, count(page, 0, 1, ScanJobTest::coloured));
    }

    /** The legacy re-edit screens, which nothing starts, started directly: "finish" hands back the page. */
    @Test
    public void legacyReEditScreensStartedDirectly() {
        Jobs.home();
        File photo = Jobs.page("legacy", "Old page");
        for (Class<?> screen : new Class<?>[]{ReEditPageActivity.class, ReEditDocumentActivity.class}) {
            // Recycled before each screen, so the check below sees the picture this screen handed
            // back, not the one from the previous loop.
            CropCacheUtil.recycleReEditBitmap();
            final Activity edit = open(new Intent(app(), screen).putExtra("reEditImageFilePath", photo.getPath()));
            click(edit, R.id.tv_finish);
            waitUntil(edit::isFinishing);
            Jobs.draw(edit);
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            assertTrue(CropCacheUtil.getBitmapReEdit().getWidth() > 0);
        }
    }

    /** The legacy re-edit document screen: moving only the contrast keeps grey paper grey (the whitening shows 0%). */
    @Test
    public void contrastAloneDoesNotWhiten() {
        Jobs.home();
        // Grey paper (180 on each channel) with no text; the centre (450,600) lies on it, and
        // white() needs over 215.
        File photo = save(sheet(Color.rgb(180, 180, 180), 0), "grey");
        Activity edit = open(new Intent(app(), ReEditDocumentActivity.class).putExtra("reEditImageFilePath", photo.getPath()));
        click(edit, R.id.iv_beauty);
        ((SeekBar) edit.findViewById(R.id.seek_contrast)).setProgress(1);
        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.iv_preview_View)).getDrawable()).getBitmap();
        assertFalse(white(shown.getPixel(450, 600)));
    }

    /** A camera scan shared as a picture after annotating: the picture has the annotation, as the PDF has. */
    @Test
    public void annotatedPageSharedAsPicture() {
        MainActivity home = home();
        CameraStandIn.setPictureFile(Jobs.page("annotated", "Memo"));
        click(home, R.id.cameraButton);
        take(open(next()));
        Activity result = open(started());
        click(result, R.id.iv_annotation);
        Intent doodle = next();
        // Painting the whole layer red marks the page with strokes, and the result is then
        // answered with RESULT_OK and no data.
        BitmapAnnotationUtil.instance().getLayerToDraw().eraseColor(Color.RED); // the user's strokes over the page
        answer(result, doodle, Activity.RESULT_OK, null);
        click(result, R.id.iv_export);
        click(result, R.id.radioButton2);
        click(result, R.id.buttonShareToThired);
        Bitmap shared = BitmapFactory.decodeFile(DocsJobTest.sharedFile(DocsJobTest.shared(started())).getPath());
        // A red centre shows the shared picture includes the annotation layer.
        assertTrue(red(shared.getPixel(shared.getWidth() / 2, shared.getHeight() / 2)));
    }
}
