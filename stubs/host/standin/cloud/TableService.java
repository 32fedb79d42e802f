package standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the cloud table-recognition service (/ocr/table): body {"image":"base64","configure":
 * {"format":"xlsx","dir_assure":..,"line_less":..}}. Unless line_less, the ruling lines are found with OpenCV (ink
 * of the adaptive threshold opened with long horizontal and vertical kernels, so slightly tilted and thick lines
 * count) and wiped; the regions they enclose are the cells, each read by tesseract. Lines that touch the picture's
 * edge are the page's edge, not the table's. With no ruled cells, tesseract's word boxes (tsv) are grouped into
 * cells (words close together). Cells are grouped into rows (boxes that share a line) and into columns (by their
 * horizontal extent), and the table is written as an .xlsx with POI.
 * Answer {"success":true,"tables":"base64 of the xlsx"}; an unreadable picture or no text: {"success":false}.
 */
class TableService implements HttpHandler {

    static {
        System.loadLibrary("opencv_java3");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(CloudServer.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] picture = Base64.getMimeDecoder().decode(request.get("image").getAsString());
        Mat image = picture.length == 0 ? new Mat() : Imgcodecs.imdecode(new MatOfByte(picture), Imgcodecs.IMREAD_GRAYSCALE);
        List<List<Cell>> rows = image.empty() ? new ArrayList<List<Cell>>() : rows(image,
                request.getAsJsonObject("configure").get("line_less").getAsBoolean());
        boolean read = false;
        for (List<Cell> row : rows) {
            for (Cell cell : row) {
                read |= !cell.text.isEmpty();
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", read);
        if (read) {
            result.put("tables", Base64.getEncoder().encodeToString(xlsx(rows)));
        }
        CloudServer.answer(exchange, 200, result);
    }

    private static class Cell {
        int left, right, column;
        String text;
    }

    private static List<List<Cell>> rows(Mat image, boolean lineLess) throws IOException {
        // ink: darker than its surroundings; ruling lines: runs of ink longer than a fifteenth of the picture,
        // across and down. Tesseract reads the ink without the lines, black on white
        int length = Math.min(image.width(), image.height()) / 15;
        Mat ink = new Mat(), ruling = Mat.zeros(image.size(), CvType.CV_8U), run = new Mat();
        Imgproc.adaptiveThreshold(image, ink, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV,
                length | 1, 15);
        for (Size kernel : lineLess ? new Size[0] : new Size[]{new Size(length, 1), new Size(1, length)}) {
            Imgproc.morphologyEx(ink, run, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernel));
            Core.bitwise_or(ruling, run, ruling);
        }
        Imgproc.dilate(ruling, ruling, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5)));
        Core.subtract(ink, ruling, ink);
        Core.bitwise_not(ink, image);

        // cells: the regions the lines enclose, each read alone; lines at the picture's edge are the page's, dropped
        Mat grid = new Mat(), labels = new Mat(), stats = new Mat(), centroids = new Mat();
        Core.copyMakeBorder(ruling, grid, 1, 1, 1, 1, Core.BORDER_CONSTANT, new Scalar(255));
        Imgproc.floodFill(grid, new Mat(), new Point(0, 0), new Scalar(0));
        Core.bitwise_not(grid, grid);
        List<int[]> boxes = new ArrayList<>(); // left, top, right, bottom, index of the text
        List<String> words = new ArrayList<>();
        int cells = Imgproc.connectedComponentsWithStats(grid, labels, stats, centroids, 4, CvType.CV_32S);
        for (int i = 1; i < cells; i++) {
            int l = (int) stats.get(i, 0)[0] - 1, t = (int) stats.get(i, 1)[0] - 1;
            int r = l + (int) stats.get(i, 2)[0], b = t + (int) stats.get(i, 3)[0];
            if (i != labels.get(0, 0)[0]) {
                Mat cell = new Mat();
                Core.copyMakeBorder(image.submat(new Rect(l, t, r - l, b - t)), cell, 10, 10, 10, 10,
                        Core.BORDER_CONSTANT, new Scalar(255));
                boxes.add(new int[]{l, t, r, b, words.size()});
                words.add(tesseract(cell, "--psm", "6").trim().replaceAll("\\s+", " "));
            }
        }
        boolean ruled = !boxes.isEmpty();

        // else words
        for (String line : ruled ? new String[0] : tesseract(image, "--psm", "11", "tsv").split("\n")) {
            String[] f = line.split("\t");
            if (f.length == 12 && f[0].equals("5") && !f[11].trim().isEmpty()) {
                int l = Integer.parseInt(f[6]), t = Integer.parseInt(f[7]);
                boxes.add(new int[]{l, t, l + Integer.parseInt(f[8]), t + Integer.parseInt(f[9]), words.size()});
                words.add(f[11].trim());
            }
        }
        // in reading order by their centre line
        boxes.sort((a, b) -> (a[1] + a[3]) - (b[1] + b[3]));

        // rows: a word whose centre lies within the current row's band joins it
        List<List<int[]>> lines = new ArrayList<>();
        int bandTop = 0, bandBottom = -1;
        for (int[] box : boxes) {
            int centre = (box[1] + box[3]) / 2;
            if (centre > bandBottom || centre < bandTop) {
                lines.add(new ArrayList<int[]>());
                bandTop = box[1];
                bandBottom = box[3];
            }
            lines.get(lines.size() - 1).add(box);
        }

        // cells: ruled cells stay apart; within a row, a gap wider than the words' height starts a new cell
        List<List<Cell>> rows = new ArrayList<>();
        List<Cell> all = new ArrayList<>();
        for (List<int[]> line : lines) {
            line.sort((a, b) -> a[0] - b[0]);
            List<Cell> row = new ArrayList<>();
            Cell cell = null;
            for (int[] box : line) {
                if (cell == null || ruled || box[0] - cell.right > box[3] - box[1]) {
                    cell = new Cell();
                    cell.left = box[0];
                    cell.text = words.get(box[4]);
                    row.add(cell);
                    all.add(cell);
                } else {
                    cell.text += " " + words.get(box[4]);
                }
                cell.right = box[2];
            }
            rows.add(row);
        }

        // columns: a cell whose centre lies within the extent of the column so far joins it
        all.sort((a, b) -> a.left - b.left);
        int column = -1, columnRight = -1;
        for (Cell cell : all) {
            if ((cell.left + cell.right) / 2 > columnRight) {
                column++;
            }
            columnRight = Math.max(columnRight, cell.right);
            cell.column = column;
        }
        return rows;
    }

    private static String tesseract(Mat image, String... extra) throws IOException {
        File file = File.createTempFile("table", ".png");
        Imgcodecs.imwrite(file.getPath(), image);
        String text = CloudServer.tesseract(file, extra);
        file.delete();
        return text;
    }

    private static byte[] xlsx(List<List<Cell>> rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.size(); r++) {
                XSSFRow row = sheet.createRow(r);
                for (Cell cell : rows.get(r)) {
                    row.createCell(cell.column).setCellValue(cell.text);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
