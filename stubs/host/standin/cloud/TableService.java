package standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the cloud table-recognition service (/ocr/table): body {"image":"base64","configure":
 * {"format":"xlsx","dir_assure":..,"line_less":..}}. Unless line_less, the table's ruling lines are wiped first;
 * then tesseract's word boxes (tsv) are grouped into rows (boxes that share a line) and cells (words close
 * together), cells into columns by their horizontal extent, and the table is written as an .xlsx with POI.
 * Answer {"success":true,"tables":"base64 of the xlsx"}; an unreadable picture or no text: {"success":false}.
 */
class TableService implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(CloudServer.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        BufferedImage image = CloudServer.readImage(Base64.getMimeDecoder().decode(request.get("image").getAsString()));
        List<List<Cell>> rows = image == null ? new ArrayList<List<Cell>>() : rows(image,
                request.getAsJsonObject("configure").get("line_less").getAsBoolean());
        Map<String, Object> result = new HashMap<>();
        result.put("success", !rows.isEmpty());
        if (!rows.isEmpty()) {
            result.put("tables", Base64.getEncoder().encodeToString(xlsx(rows)));
        }
        CloudServer.answer(exchange, 200, result);
    }

    private static class Cell {
        int left, right, column;
        String text;
    }

    private static List<List<Cell>> rows(BufferedImage image, boolean lineLess) throws IOException {
        if (!lineLess) {
            wipeLines(image);
        }
        File file = File.createTempFile("table", ".png");
        ImageIO.write(image, "png", file);
        String tsv = CloudServer.tesseract(file, "--psm", "11", "tsv");
        file.delete();

        // words: left, top, right, bottom, text; in reading order by their centre line
        List<int[]> boxes = new ArrayList<>();
        List<String> words = new ArrayList<>();
        for (String line : tsv.split("\n")) {
            String[] f = line.split("\t");
            if (f.length == 12 && f[0].equals("5") && !f[11].trim().isEmpty()) {
                int l = Integer.parseInt(f[6]), t = Integer.parseInt(f[7]);
                boxes.add(new int[]{l, t, l + Integer.parseInt(f[8]), t + Integer.parseInt(f[9]), words.size()});
                words.add(f[11].trim());
            }
        }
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

        // cells: within a row, a gap wider than the words' height starts a new cell
        List<List<Cell>> rows = new ArrayList<>();
        List<Cell> all = new ArrayList<>();
        for (List<int[]> line : lines) {
            line.sort((a, b) -> a[0] - b[0]);
            List<Cell> row = new ArrayList<>();
            Cell cell = null;
            for (int[] box : line) {
                if (cell == null || box[0] - cell.right > box[3] - box[1]) {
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

        // columns: cells of all rows whose extents overlap share a column
        all.sort((a, b) -> a.left - b.left);
        int column = -1, columnRight = -1;
        for (Cell cell : all) {
            if (cell.left > columnRight) {
                column++;
            }
            columnRight = Math.max(columnRight, cell.right);
            cell.column = column;
        }
        return rows;
    }

    /** whitens dark runs longer than a quarter of the picture, across and down: the table's ruling lines */
    private static void wipeLines(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        boolean[] line = new boolean[w * h];
        for (int pass = 0; pass < 2; pass++) {
            int outer = pass == 0 ? h : w, inner = pass == 0 ? w : h;
            for (int o = 0; o < outer; o++) {
                int run = 0;
                for (int i = 0; i <= inner; i++) {
                    int x = pass == 0 ? i : o, y = pass == 0 ? o : i;
                    if (i < inner && dark(image.getRGB(x, y))) {
                        run++;
                    } else {
                        if (run > inner / 4) {
                            for (int k = i - run; k < i; k++) {
                                line[pass == 0 ? o * w + k : k * w + o] = true;
                            }
                        }
                        run = 0;
                    }
                }
            }
        }
        for (int i = 0; i < line.length; i++) {
            if (line[i]) {
                image.setRGB(i % w, i / w, 0xFFFFFFFF);
            }
        }
    }

    private static boolean dark(int rgb) {
        return ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) < 3 * 128;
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
