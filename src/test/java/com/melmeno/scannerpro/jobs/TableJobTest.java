/*
 * Drives table recognition from the home page's excel tool under Robolectric, using a generated
 * photo, the camera screen and a local cloud server. sheetPhoto draws a slightly rotated, noisy
 * white sheet that either holds a ruled three-by-three table of CELLS or is left blank.
 * photographTable takes the photo, optionally first scans with a client that cannot connect, and
 * then scans again. It hands the camera screen's result back to home. The tests then check the
 * toast, the next started screen, and either the cells of the new XLSX document or the empty
 * library.
 */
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.melmeno.scannerpro.ExcelEditActivity;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.util.ExcelHttpUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.SharedPreferencesUtil;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Random;

import okhttp3.OkHttpClient;
import standin.camera.CameraStandIn;
import standin.cloud.CloudServer;

/** Table recognition. */
@RunWith(RobolectricTestRunner.class)
public class TableJobTest {

    /**
     * The expected cell texts, by row and then column, are both drawn on the sheet and compared
     * against the recognised workbook.
     */
    private static final String[][] CELLS = {{"Oslo", "709000", "454"}, {"Bergen", "285900", "465"}, {"Tromso", "77500", "2521"}};

    /**
     * A photographed white sheet, turned by the degrees on a dark table, with a camera's grain; with a ruled table of
     * three rows and three columns, or blank.
     */
    private static File sheetPhoto(float degrees, boolean table) {
        Bitmap bitmap = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        // The rotation turns everything drawn after it around the centre of the photo (450,600).
        // The dark background is drawn before it and is not turned.
        canvas.rotate(degrees, 450, 600);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(100, 100, 800, 1100, paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        paint.setTextSize(44);
        // Without a table, the loop condition stops at once. With one, i from 0 to 3 draws
        // horizontals at y 300, 450, 600 and 750, and verticals at x 130, 343, 556 and 770, since
        // 640/3 is 213 in integer math.
        for (int i = 0; table && i < 4; i++) {
            canvas.drawLine(130, 300 + i * 150, 770, 300 + i * 150, paint);
            canvas.drawLine(130 + i * 640 / 3, 300, 130 + i * 640 / 3, 750, paint);
        }
        for (int r = 0; table && r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Each text baseline sits 25 px right of its column line and 90 px below its row
                // line, inside the cell. For example, CELLS[1][2] goes at (581,540).
                canvas.drawText(CELLS[r][c], 155 + c * 640 / 3, 390 + r * 150, paint);
            }
        }
        int[] pixels = new int[900 * 1200];
        bitmap.getPixels(pixels, 0, 900, 0, 0, 900, 1200);
        // A fixed seed gives the same grain on every run. Each pixel becomes grey from its red
        // channel plus Gaussian noise with a spread of 4, clamped to the range 0 to 255.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            int grey = Math.max(0, Math.min(255, Color.red(pixels[i]) + (int) (random.nextGaussian() * 4)));
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        bitmap.setPixels(pixels, 0, 900, 0, 0, 900, 1200);
        File file = new File(app().getCacheDir(), "sheet.jpg");
        BitmapUtils.saveBitmapToLocal(file.getPath(), bitmap);
        return file;
    }

    /**
     * Home → 表格识别 → photograph the picture, crop and recognise it (first without a connection, if asked: the
     * app says it failed and keeps the crop); the camera screen answers the home page.
     */
    private static void photographTable(File picture, boolean offlineFirst) throws Exception {
        CloudServer.start();
        CameraStandIn.setPictureFile(picture);
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        MainActivity home = home();
        click(home, R.id.toolsButtonScanExcel);
        // One click of the tool raises the stored count LOCAL_OCR_USE_TIMES_EXCEL to 1.
        assertEquals(1, SharedPreferencesUtil.getInt(app(), "LOCAL_OCR_USE_TIMES_EXCEL", 0));
        Intent started = next();
        final Activity camera = open(started);
        // The shutter is pressed only once the camera2 capture session exists, read through
        // reflection on the camera manager.
        waitUntil(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "camera2Manager"), "mCaptureSession") != null);
        click(camera, R.id.iv_camera_take);
        waitUntil(() -> camera.findViewById(R.id.ll_excel_crop).getVisibility() == View.VISIBLE);
        if (offlineFirst) {
            OkHttpClient online = ReflectionHelpers.getStaticField(ExcelHttpUtil.class, "mHttpClient");
            ReflectionHelpers.setStaticField(ExcelHttpUtil.class, "mHttpClient", online.newBuilder()
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))).build());
            click(camera, R.id.scanButtonExcel);
            waitUntil(() -> camera.findViewById(R.id.loadingView).getVisibility() != View.VISIBLE);
            // The working client is put back before the assertions. That way a failed check does
            // not leave the static client broken for the second scan or later tests.
            ReflectionHelpers.setStaticField(ExcelHttpUtil.class, "mHttpClient", online);
            assertEquals(app().getString(R.string.toast_string_ocr_recognize_failed), ShadowToast.getTextOfLatestToast());
            // After the failure the camera screen stays open with its crop, so the second scan
            // below reuses it.
            assertFalse(camera.isFinishing());
        }
        click(camera, R.id.scanButtonExcel);
        waitUntil(camera::isFinishing);
        // The camera's result is handed to home under the request that started it, because
        // Robolectric does not deliver it by itself.
        answer(home, started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Photograph a slightly turned table: the picture is cropped and recognised, the table is a new XLSX document that opens. */
    @Test
    public void photographedTableBecomesXlsx() throws Exception {
        // A 3 degree turn means the picture has to be straightened by the crop before the cells
        // line up.
        photographTable(sheetPhoto(3, true), false);

        assertEquals("表格识别成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(ExcelEditActivity.class.getName(), next().getComponent().getClassName());
        File xlsx = MyDocManager.getInstance().getCurrentEditDoc().getDocFile();
        // The new XLSX is the current edit document, the head of the document list, and lies
        // directly in the library folder.
        assertEquals(xlsx, MyDocManager.getInstance().getDocDataList().get(0).getDocFile());
        assertEquals(ScanConstants.ALL_DOC_FILE_PATH, xlsx.getParent());
        // Each of the nine cells must read back exactly as drawn. Try-with-resources closes the
        // workbook.
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    assertEquals(CELLS[r][c], sheet.getRow(r).getCell(c).getStringCellValue());
                }
            }
        }
    }

    /** A table photographed with no connection at the first scan: scanned again, the crop still there, the table is recognised. */
    @Test
    public void scanAgainAfterNoConnection() throws Exception {
        photographTable(sheetPhoto(3, true), true);

        assertEquals("表格识别成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(ExcelEditActivity.class.getName(), next().getComponent().getClassName());
    }

    /** A blank sheet (photographed square): no table: the app says recognition failed, makes no document. */
    @Test
    public void blankSheetFails() throws Exception {
        photographTable(sheetPhoto(0, false), false);

        assertEquals(app().getString(R.string.toast_string_ocr_recognize_failed), ShadowToast.getTextOfLatestToast());
        // No further screen was started, and the library reread from storage holds no document.
        assertNull(next());
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        assertTrue(MyDocManager.getInstance().getDocDataList().isEmpty());
    }
}
