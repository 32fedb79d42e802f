/*
 * Converts a .docx body into flowing A4 PDF content in body order. Paragraphs go through paragraph
 * and tables through table, and both are added to the document. Other body elements are not
 * converted. getPdf returns the output path; on any exception, OfficePdf.fail deletes the output
 * and the path is still returned.
 */
package com.scanlibrary.office;

import android.content.Context;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.scanlibrary.data.ScanConstants;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Word (.docx) to PDF: paragraphs with their runs (size, bold, italic, underline, colour, alignment),
 * pictures in the runs, tables and page breaks, on A4 pages. A new document of the library.
 */
public class WordToPdf {

    public static String getPdf(Context context, String path, String fileName) {
        File out = OfficePdf.target(ScanConstants.ALL_DOC_FILE_PATH, fileName);
        // Margins are 54 points on every side, which leaves a text width of about 595 minus 108,
        // so 487 points. That width caps picture size.
        Document document = new Document(PageSize.A4, 54, 54, 54, 54);
        try (InputStream in = new FileInputStream(path);
             XWPFDocument docx = new XWPFDocument(in);
             OutputStream os = new FileOutputStream(out)) {
            OfficePdf.open(document, os);
            BaseFont bf = OfficePdf.font();
            float width = document.right() - document.left();
            for (IBodyElement element : docx.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph p = (XWPFParagraph) element;
                    // The new page starts before the paragraph is added, so the paragraph marked
                    // with the break opens the next page.
                    if (p.isPageBreak()) document.newPage();
                    document.add(paragraph(p, bf, width));
                } else if (element instanceof XWPFTable) {
                    document.add(table((XWPFTable) element, bf));
                }
            }
            document.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return OfficePdf.fail("WordToPdf", out, e);
        }
    }

    private static Paragraph paragraph(XWPFParagraph p, BaseFont bf, float width) {
        Paragraph paragraph = new Paragraph();
        // The size is 11 points until a run states one, and later runs without a size keep the
        // previous run's size.
        float size = 11;
        for (XWPFRun run : p.getRuns()) {
            Double runSize = run.getFontSizeAsDouble();
            if (runSize != null) size = runSize.floatValue();
            int style = (run.isBold() ? Font.BOLD : 0) | (run.isItalic() ? Font.ITALIC : 0)
                    | (run.getUnderline() != UnderlinePatterns.NONE ? Font.UNDERLINE : 0);
            String color = run.getColor();
            // Colours are hex RGB strings. For example, "FF0000" parses to red, while null or
            // "auto" gives black. A value that is not hex makes parseInt throw, which ends in
            // OfficePdf.fail.
            Font font = new Font(bf, size, style, color == null || "auto".equals(color)
                    ? BaseColor.BLACK : new BaseColor(Integer.parseInt(color, 16)));
            String text = run.text();
            if (!text.isEmpty()) paragraph.add(new Chunk(text, font));
            for (XWPFPicture picture : run.getEmbeddedPictures()) {
                // The picture is drawn at its stated width and depth, and scaled down to the text
                // width when it is wider.
                Image image = OfficePdf.picture(picture.getPictureData().getData(),
                        (float) picture.getWidth(), (float) picture.getDepth(), width);
                // Passing true lets the line's leading grow to the image height, so the image does
                // not overlap the text lines.
                if (image != null) paragraph.add(new Chunk(image, 0, 0, true));
            }
        }
        // An empty paragraph keeps one space so it still takes a line, with leading at size times
        // 1.4.
        if (paragraph.isEmpty()) paragraph.add(new Chunk(" ", new Font(bf, size)));
        paragraph.setLeading(size * 1.4f);
        ParagraphAlignment align = p.getAlignment();
        paragraph.setAlignment(align == ParagraphAlignment.CENTER ? Element.ALIGN_CENTER
                : align == ParagraphAlignment.RIGHT ? Element.ALIGN_RIGHT
                : align == ParagraphAlignment.BOTH ? Element.ALIGN_JUSTIFIED : Element.ALIGN_LEFT);
        return paragraph;
    }

    private static PdfPTable table(XWPFTable t, BaseFont bf) {
        // The count starts at 1 because PdfPTable needs at least one column even for a table
        // without rows. Otherwise the widest row decides.
        int columns = 1;
        for (XWPFTableRow row : t.getRows()) columns = Math.max(columns, row.getTableCells().size());
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100);
        table.setSpacingBefore(6);
        table.setSpacingAfter(6);
        Font font = new Font(bf, 10);
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) table.addCell(new Phrase(cell.getText(), font));
            // Each cell takes exactly one column, and completeRow pads shorter rows with empty
            // cells.
            table.completeRow();
        }
        return table;
    }
}
