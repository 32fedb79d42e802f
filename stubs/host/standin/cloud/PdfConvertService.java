package standin.cloud;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.robolectric.RuntimeEnvironment;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the cloud PDF to Office conversion service:
 * POST /pdf/convert (multipart: "file" the PDF, "type" docx|xlsx|pptx|txt) answers {"code":10000,"result":{"token":t}}
 * and converts in the background; GET /pdf/query?token=t answers {"code":10000,"result":{"status":"Processing"}},
 * then "Done" with "fileurl" (GET /pdf/file/t.type on this server), or "Failed" for a PDF that can't be read;
 * an unknown token gets code 10001. The file holds the PDF's text read by PDFBox: .docx (the lines of each page
 * and the page's images, a page break between pages), .xlsx (a row per line), .pptx (a slide per page), .txt.
 */
class PdfConvertService implements HttpHandler {

    private final ExecutorService converter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cloud-pdf-convert");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> status = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        if (path.equals("/pdf/convert")) {
            Map<String, byte[]> parts = CloudServer.multipart(exchange, CloudServer.readBody(exchange));
            final String token = UUID.randomUUID().toString().replace("-", "");
            final String type = parts.containsKey("type") ? new String(parts.get("type"), StandardCharsets.UTF_8) : "";
            final byte[] pdf = parts.containsKey("file") ? parts.get("file") : new byte[0];
            names.put(token, token + "." + type);
            status.put(token, "Processing");
            converter.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        files.put(names.get(token), convert(pdf, type));
                        status.put(token, "Done");
                    } catch (Exception e) {
                        status.put(token, "Failed");
                    }
                }
            });
            result.put("token", token);
            answer.put("code", 10000);
        } else if (path.equals("/pdf/query")) {
            String token = CloudServer.form(exchange.getRequestURI().getRawQuery()).get("token");
            String state = token == null ? null : status.get(token);
            answer.put("code", state == null ? 10001 : 10000);
            if (state != null) {
                result.put("status", state);
            }
            if ("Done".equals(state)) {
                result.put("fileurl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pdf/file/" + names.get(token));
            }
        } else {
            byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
            if (file == null) {
                CloudServer.answer(exchange, 404, "text/plain", new byte[0]);
            } else {
                CloudServer.answer(exchange, 200, "application/octet-stream", file);
            }
            return;
        }
        answer.put("result", result);
        CloudServer.answer(exchange, 200, answer);
    }

    private static byte[] convert(byte[] pdf, String type) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument document = PDDocument.load(pdf)) {
            List<String> pages = new ArrayList<>();
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= document.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(stripper.getText(document).trim());
            }
            if (type.equals("txt")) {
                out.write(String.join("\n", pages).getBytes(StandardCharsets.UTF_8));
            } else if (type.equals("docx")) {
                try (XWPFDocument docx = new XWPFDocument()) {
                    for (int i = 0; i < pages.size(); i++) {
                        for (String line : pages.get(i).split("\n")) {
                            docx.createParagraph().createRun().setText(line);
                        }
                        XWPFRun run = docx.createParagraph().createRun();
                        PDPage page = document.getPage(i);
                        for (COSName name : page.getResources().getXObjectNames()) {
                            PDXObject object = page.getResources().getXObject(name);
                            if (object instanceof PDImageXObject) {
                                Bitmap bitmap = ((PDImageXObject) object).getImage();
                                ByteArrayOutputStream png = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                                run.addPicture(new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG,
                                        name.getName() + ".png", Units.toEMU(bitmap.getWidth() * 0.75), Units.toEMU(bitmap.getHeight() * 0.75));
                            }
                        }
                        if (i < pages.size() - 1) {
                            run.addBreak(BreakType.PAGE);
                        }
                    }
                    docx.write(out);
                } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                    throw new IOException(e);
                }
            } else if (type.equals("xlsx")) {
                try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                    XSSFSheet sheet = workbook.createSheet();
                    int r = 0;
                    for (String page : pages) {
                        for (String line : page.split("\n")) {
                            sheet.createRow(r++).createCell(0).setCellValue(line);
                        }
                    }
                    workbook.write(out);
                }
            } else if (type.equals("pptx")) {
                try (XMLSlideShow pptx = new XMLSlideShow()) {
                    for (String page : pages) {
                        XSLFTextBox box = pptx.createSlide().createTextBox();
                        box.setAnchor(new Rectangle(36, 36, pptx.getPageSize().width - 72, pptx.getPageSize().height - 72));
                        box.setText(page);
                    }
                    pptx.write(out);
                }
            } else {
                throw new IOException("unknown type " + type);
            }
        }
        return out.toByteArray();
    }
}
