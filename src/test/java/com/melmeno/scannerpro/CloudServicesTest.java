package com.melmeno.scannerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.google.gson.Gson;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.melmeno.scannerpro.data.AliExcelResult;
import com.melmeno.scannerpro.data.AliPdfToOtherResult;
import com.melmeno.scannerpro.data.AliTestPaperResult;
import com.melmeno.scannerpro.translate.TranslateManager;
import com.melmeno.scannerpro.translate.data.TranslateImageResponse;
import com.melmeno.scannerpro.util.DownloadUtil;
import com.melmeno.scannerpro.util.ExcelHttpUtil;
import com.melmeno.scannerpro.util.FileUploadUtil;
import com.melmeno.scannerpro.util.TestPaperHttpUtil;
import com.scanlibrary.data.OCRJsonObject;
import com.scanlibrary.ocr.OCRManager;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import standin.cloud.CloudServer;

/** The app's cloud clients against the stand-in server (stubs/host/standin/cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startServer() throws IOException {
        CloudServer.start();
        OCRManager.initOCR(RuntimeEnvironment.getApplication());
    }

    /** okhttp calls back on its own threads: the body, once it came */
    private static class Answer implements Callback {
        final CountDownLatch latch = new CountDownLatch(1);
        String body;

        @Override
        public void onFailure(Call call, IOException e) {
            latch.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            body = response.body().string();
            latch.countDown();
        }

        String await() throws InterruptedException {
            assertTrue(latch.await(60, TimeUnit.SECONDS));
            return body;
        }
    }

    private static Bitmap page(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static Paint ink(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(40);
        paint.setStrokeWidth(3);
        return paint;
    }

    private File jpeg(Bitmap bitmap) throws IOException {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static String[] ocr(File image) throws InterruptedException {
        final String[] result = new String[2];
        final CountDownLatch latch = new CountDownLatch(1);
        OCRManager.recognizeGeneralBasic(RuntimeEnvironment.getApplication(), image, new OCRManager.OCRCallBack() {
            @Override
            public void succeed(String json) {
                result[0] = new Gson().fromJson(json, OCRJsonObject.class).getString();
                latch.countDown();
            }

            @Override
            public void failed(String error) {
                result[1] = error;
                latch.countDown();
            }
        });
        assertTrue(latch.await(60, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void ocrReadsTheDrawnTextInBothModes() throws Exception {
        Bitmap bitmap = page(800, 200);
        new Canvas(bitmap).drawText("Hello Scanner 2024", 40, 110, ink(Color.BLACK));
        File image = jpeg(bitmap);
        for (int type = 1; type <= 2; type++) {
            OCRManager.mOcrType = type;
            assertEquals("Hello Scanner 2024\n", ocr(image)[0]);
        }
        OCRManager.mOcrType = 1;
    }

    @Test
    public void emptyPictureGetsTheServicesErrorAnswer() throws Exception {
        File blank = jpeg(page(400, 300));
        String[] result = ocr(blank);
        assertEquals(null, result[0]);
        assertEquals("image recognize error", result[1]);
        assertEquals("image format error", ocr(tmp.newFile())[1]);

        Answer table = new Answer();
        ExcelHttpUtil.requestExcelOcr(ExcelHttpUtil.getBase64(page(400, 300)), true, table);
        assertFalse(new Gson().fromJson(table.await(), AliExcelResult.class).isSuccess());

        Answer paper = new Answer();
        TestPaperHttpUtil.requestScanTestPaper("", paper);
        assertNotEquals(0, new Gson().fromJson(paper.await(), AliTestPaperResult.class).getCode());

        assertNotEquals("0", translate(blank).getError_code());
    }

    @Test
    public void tableOfTwoByTwoComesBackAsXlsx() throws Exception {
        Bitmap bitmap = page(800, 400);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = ink(Color.BLACK);
        for (int i = 0; i < 3; i++) {
            canvas.drawLine(50, 50 + i * 150, 750, 50 + i * 150, paint);
            canvas.drawLine(50 + i * 350, 50, 50 + i * 350, 350, paint);
        }
        canvas.drawText("Apple", 100, 140, paint);
        canvas.drawText("Banana", 450, 140, paint);
        canvas.drawText("Cherry", 100, 290, paint);
        canvas.drawText("Grape", 450, 290, paint);

        Answer answer = new Answer();
        ExcelHttpUtil.requestExcelOcr(ExcelHttpUtil.getBase64(bitmap), false, answer);
        AliExcelResult result = new Gson().fromJson(answer.await(), AliExcelResult.class);
        assertTrue(result.isSuccess());
        byte[] xlsx = Base64.decode(result.getTables().replace("\\n", "").getBytes(), Base64.DEFAULT);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(xlsx))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals(2, sheet.getPhysicalNumberOfRows());
            assertEquals("Apple", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Banana", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Cherry", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Grape", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    public void testPaperComesBackWithoutTheRedMarks() throws Exception {
        Bitmap bitmap = page(600, 300);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(50, 50, 250, 90, ink(Color.BLACK));
        canvas.drawRect(50, 150, 250, 190, ink(Color.RED));
        canvas.drawRect(350, 150, 550, 190, ink(Color.BLUE));

        Answer answer = new Answer();
        TestPaperHttpUtil.requestScanTestPaper(TestPaperHttpUtil.getBase64(bitmap), answer);
        AliTestPaperResult result = new Gson().fromJson(answer.await(), AliTestPaperResult.class);
        assertEquals(0, result.getCode());
        byte[] decode = Base64.decode(result.getData().getMedia_id(), Base64.DEFAULT);
        Bitmap cleaned = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        assertEquals(600, cleaned.getWidth());
        assertEquals(Color.WHITE, cleaned.getPixel(150, 170));
        assertEquals(Color.WHITE, cleaned.getPixel(450, 170));
        assertTrue(Color.red(cleaned.getPixel(150, 70)) < 60);
    }

    @Test
    public void twoPagePdfConvertsToEachOfficeTypeAndDownloads() throws Exception {
        File pdf = tmp.newFile("doc.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("First page text"));
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        page(60, 40).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        document.add(Image.getInstance(picture.toByteArray()));
        document.newPage();
        document.add(new Paragraph("Second page text"));
        document.close();

        for (String type : new String[]{"docx", "xlsx", "pptx", "txt"}) {
            Answer upload = new Answer();
            FileUploadUtil.getInstance().requestPDFConversion(pdf, type, upload);
            AliPdfToOtherResult accepted = new Gson().fromJson(upload.await(), AliPdfToOtherResult.class);
            assertEquals(10000, accepted.getCode());
            JSONObject result = null;
            for (int i = 0; i < 100 && (result == null || "Processing".equals(result.getString("status"))); i++) {
                Thread.sleep(200);
                Answer query = new Answer();
                FileUploadUtil.getInstance().requestQueryResult(accepted.getResult().getToken(), query);
                JSONObject json = new JSONObject(query.await());
                assertEquals(10000, json.getInt("code"));
                result = json.getJSONObject("result");
            }
            assertEquals("Done", result.getString("status"));

            final String[] path = new String[1];
            final int[] progress = new int[1];
            final CountDownLatch latch = new CountDownLatch(1);
            DownloadUtil.getInstance().download(result.getString("fileurl"), tmp.getRoot() + "/" + type, new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(String filePath) {
                    path[0] = filePath;
                    latch.countDown();
                }

                @Override
                public void onDownloading(int percent) {
                    progress[0] = percent;
                }

                @Override
                public void onDownloadFailed() {
                    latch.countDown();
                }
            });
            assertTrue(latch.await(60, TimeUnit.SECONDS));
            assertEquals(100, progress[0]);
            assertTrue(path[0], path[0].endsWith("." + type));
            String text = read(new File(path[0]), type);
            assertTrue(type + ": " + text, text.contains("First page text") && text.contains("Second page text"));
        }
    }

    /** the text of the downloaded file, checking its structure: pictures, rows, slides */
    private static String read(File file, String type) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            if (type.equals("docx")) {
                XWPFDocument docx = new XWPFDocument(in);
                assertEquals(1, docx.getAllPictures().size());
                return new XWPFWordExtractor(docx).getText();
            } else if (type.equals("xlsx")) {
                XSSFSheet sheet = new XSSFWorkbook(in).getSheetAt(0);
                assertEquals(2, sheet.getPhysicalNumberOfRows());
                return sheet.getRow(0).getCell(0).getStringCellValue() + sheet.getRow(1).getCell(0).getStringCellValue();
            } else if (type.equals("pptx")) {
                XMLSlideShow pptx = new XMLSlideShow(in);
                assertEquals(2, pptx.getSlides().size());
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < 2; i++) {
                    for (XSLFShape shape : pptx.getSlides().get(i).getShapes()) {
                        text.append(((XSLFTextShape) shape).getText());
                    }
                }
                return text.toString();
            }
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static TranslateImageResponse translate(File image) throws InterruptedException {
        final String[] body = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        TranslateManager.translateByImage(image, "auto", "zh", new TranslateManager.TranslateImageCallback() {
            @Override
            public void onSuccess(String responseString) {
                body[0] = responseString;
                latch.countDown();
            }

            @Override
            public void onFailure(Throwable error) {
                latch.countDown();
            }
        });
        assertTrue(latch.await(60, TimeUnit.SECONDS));
        return new Gson().fromJson(body[0], TranslateImageResponse.class);
    }

    @Test
    public void pictureTranslatesPlainWithItsText() throws Exception {
        Bitmap bitmap = page(800, 200);
        new Canvas(bitmap).drawText("Good morning", 40, 110, ink(Color.BLACK));
        File image = jpeg(bitmap);
        TranslateImageResponse response = translate(image);
        assertEquals("0", response.getError_code());
        assertEquals("Good morning", response.getData().getSumSrc());
        assertEquals("Good morning", response.getData().getSumDst());
        byte[] decode = Base64.decode(response.getData().getPasteImg(), Base64.DEFAULT);
        assertEquals(800, BitmapFactory.decodeByteArray(decode, 0, decode.length).getWidth());
    }
}
