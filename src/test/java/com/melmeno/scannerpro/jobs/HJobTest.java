package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.answer;
import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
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

import standin.camera.CameraStandIn;
import standin.cloud.CloudServer;

/** H: table recognition. */
@RunWith(RobolectricTestRunner.class)
public class HJobTest {

    /** A sheet on a grey table, with a ruled table of two rows and two columns. */
    private static File tablePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 90, 90));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(100, 100, 800, 1100, paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
        paint.setTextSize(48);
        for (int i = 0; i < 3; i++) {
            canvas.drawLine(150, 300 + i * 200, 750, 300 + i * 200, paint);
            canvas.drawLine(150 + i * 300, 300, 150 + i * 300, 700, paint);
        }
        canvas.drawText("Apple", 190, 420, paint);
        canvas.drawText("Banana", 490, 420, paint);
        canvas.drawText("Cherry", 190, 620, paint);
        canvas.drawText("Grape", 490, 620, paint);
        File file = new File(app().getCacheDir(), "table.jpg");
        BitmapUtils.saveBitmapToLocal(file.getPath(), bitmap);
        return file;
    }

    /** H1: photograph a table: the picture is cropped and recognised, the table is a new XLSX document that opens. */
    @Test
    public void photographedTableBecomesXlsx() throws Exception {
        CloudServer.start();
        CameraStandIn.setPictureFile(tablePhoto());
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        MainActivity home = home();
        click(home, R.id.toolsButtonScanExcel);
        assertEquals(1, SharedPreferencesUtil.getInt(app(), "LOCAL_OCR_USE_TIMES_EXCEL", 0));
        Intent started = next();
        final Activity camera = open(started);
        waitUntil(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "camera2Manager"), "mCaptureSession") != null);
        click(camera, R.id.iv_camera_take);
        waitUntil(() -> camera.findViewById(R.id.ll_excel_crop).getVisibility() == View.VISIBLE);
        click(camera, R.id.scanButtonExcel);
        waitUntil(camera::isFinishing);
        answer(home, started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals("表格识别成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(ExcelEditActivity.class.getName(), next().getComponent().getClassName());
        File xlsx = MyDocManager.getInstance().getCurrentEditDoc().getDocFile();
        assertEquals(xlsx, MyDocManager.getInstance().getDocDataList().get(0).getDocFile());
        assertEquals(ScanConstants.ALL_DOC_FILE_PATH, xlsx.getParent());
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals("Apple", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Banana", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Cherry", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Grape", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }
}
