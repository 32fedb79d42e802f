/*
 * Renders an Excel workbook onto A4 PDF pages through Apache POI and iText. Both getPdf overloads
 * only choose the output folder, then hand off to convert, which writes sheet by sheet and returns
 * the output path. On any exception, OfficePdf.fail deletes the partial file but the same path is
 * still returned, so callers must check that the file exists.
 */
package com.scanlibrary.office;

import android.content.Context;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.scanlibrary.data.ScanConstants;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Excel (.xls or .xlsx) to PDF: each sheet from a new page, its name, its cells as shown (formulas
 * evaluated) in a table with the sheet's column widths, then its pictures.
 */
public class ExcelToPdf {

    /** a new document of the library (Excel to PDF) */
    public static String getPdf(Context context, String path, String fileName) {
        return convert(new File(path), OfficePdf.target(ScanConstants.ALL_DOC_FILE_PATH, fileName));
    }

    /** the preview of an .xlsx document (ExcelEditActivity): a cache file, no new document beside it */
    public static String getPdf(Context context, File file, String fileName) {
        return convert(file, OfficePdf.target(ScanConstants.PDF_AND_JPG_CACHE_PATH, fileName));
    }

    private static String convert(File file, File out) {
        Document document = new Document(PageSize.A4, 36, 36, 36, 36);
        // The last argument opens the workbook read-only, and null means no password.
        try (Workbook workbook = WorkbookFactory.create(file, null, true);
             OutputStream os = new FileOutputStream(out)) {
            OfficePdf.open(document, os);
            BaseFont bf = OfficePdf.font();
            Font font = new Font(bf, 9);
            // This is the usable width between the 36-point margins, about 595 minus 72, so 523
            // points on A4. Pictures are capped to it.
            float width = document.right() - document.left();
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                if (s > 0) document.newPage();
                document.add(new Paragraph(sheet.getSheetName(), new Font(bf, 12, Font.BOLD)));
                int columns = 0;
                // getLastCellNum is one past the row's last cell index, so a row ending at index 4
                // gives 5 columns. An empty sheet gives 0 and no table.
                for (Row row : sheet) columns = Math.max(columns, row.getLastCellNum());
                if (columns > 0) {
                    PdfPTable table = new PdfPTable(columns);
                    float[] widths = new float[columns];
                    // The widths act only as ratios because the table spans 100% of the page. For
                    // example, 2560 and 5120 give a 1:2 split.
                    for (int c = 0; c < columns; c++) widths[c] = sheet.getColumnWidth(c);
                    table.setWidths(widths);
                    table.setWidthPercentage(100);
                    table.setSpacingBefore(6);
                    // Missing rows and cells still add empty cells, so every row fills all columns
                    // and the grid stays aligned.
                    for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
                        Row row = sheet.getRow(r);
                        for (int c = 0; c < columns; c++) {
                            Cell cell = row == null ? null : row.getCell(c);
                            table.addCell(new Phrase(cell == null ? "" : formatter.formatCellValue(cell, evaluator), font));
                        }
                    }
                    document.add(table);
                }
                Drawing<?> drawing = sheet.getDrawingPatriarch();
                if (drawing == null) continue;
                for (Shape shape : drawing) {
                    if (!(shape instanceof Picture)) continue;
                    // Passing 0, 0 keeps the picture's own size, capped at the text width. An
                    // unreadable picture comes back null and is skipped.
                    Image image = OfficePdf.picture(((Picture) shape).getPictureData().getData(), 0, 0, width);
                    if (image != null) document.add(image);
                }
            }
            document.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return OfficePdf.fail("ExcelToPdf", out, e);
        }
    }
}
