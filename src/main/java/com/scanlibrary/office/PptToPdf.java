/*
 * Draws each slide of a .pptx on its own PDF page, sized to the slide, so slide coordinates map
 * one to one onto page points. getPdf opens the slideshow and the PDF, then calls draw for each
 * slide with the page's direct content. draw walks the shapes, recursing into groups, and places
 * pictures, tables and text boxes at absolute positions. paragraph turns a text paragraph's runs
 * into styled chunks. On failure, OfficePdf.fail deletes the output and its path is still
 * returned.
 */
package com.scanlibrary.office;

import android.content.Context;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.scanlibrary.data.ScanConstants;

import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * PowerPoint (.pptx) to PDF: one page of the slide's size per slide, its text boxes, pictures and tables
 * where the slide places them. A new document of the library.
 */
public class PptToPdf {

    public static String getPdf(Context context, String path, String fileName) {
        File out = OfficePdf.target(ScanConstants.ALL_DOC_FILE_PATH, fileName);
        try (InputStream in = new FileInputStream(path);
             XMLSlideShow ppt = new XMLSlideShow(in);
             OutputStream os = new FileOutputStream(out)) {
            Dimension size = ppt.getPageSize();
            // The margins are zero because every shape is placed absolutely from its slide anchor.
            Document document = new Document(new Rectangle(size.width, size.height), 0, 0, 0, 0);
            PdfWriter writer = OfficePdf.open(document, os);
            BaseFont bf = OfficePdf.font();
            List<XSLFSlide> slides = ppt.getSlides();
            for (int i = 0; i < slides.size(); i++) {
                if (i > 0) document.newPage();
                // Marks each page as used, so a slide with nothing drawable still gets its own
                // page instead of being skipped by the next newPage.
                writer.setPageEmpty(false);
                draw(slides.get(i).getShapes(), writer.getDirectContent(), bf, size.height);
            }
            document.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return OfficePdf.fail("PptToPdf", out, e);
        }
    }

    /** PDF y grows upwards from the bottom of the page, the slide's y downwards from its top */
    private static void draw(List<XSLFShape> shapes, PdfContentByte canvas, BaseFont bf, float height) throws Exception {
        for (XSLFShape shape : shapes) {
            Rectangle2D a = shape.getAnchor();
            // This flips y. For example, a shape whose anchor y is 100 on a 540-point-high slide
            // has its top at 440 in PDF space.
            float x = (float) a.getX(), top = height - (float) a.getY(), w = (float) a.getWidth();
            if (shape instanceof XSLFGroupShape) {
                draw(((XSLFGroupShape) shape).getShapes(), canvas, bf, height);
            } else if (shape instanceof XSLFPictureShape) {
                Image image = OfficePdf.picture(((XSLFPictureShape) shape).getPictureData().getData(),
                        w, (float) a.getHeight(), Float.MAX_VALUE);
                if (image == null) continue;
                // setAbsolutePosition takes the bottom-left corner, so subtracting the scaled
                // height puts the picture's top edge at the anchor's top.
                image.setAbsolutePosition(x, top - image.getScaledHeight());
                canvas.addImage(image);
            } else if (shape instanceof XSLFTable) {
                XSLFTable t = (XSLFTable) shape;
                // completeRow pads a short row with empty cells, so the next row starts on a fresh
                // line.
                PdfPTable table = new PdfPTable(t.getNumberOfColumns());
                table.setTotalWidth(w);
                for (XSLFTableRow row : t.getRows()) {
                    for (XSLFTableCell cell : row.getCells()) table.addCell(new Phrase(cell.getText(), new Font(bf, 12)));
                    table.completeRow();
                }
                // writeSelectedRows needs the total width set above. The range 0 to -1 means all
                // rows, drawn with the table's top-left corner at (x, top).
                table.writeSelectedRows(0, -1, x, top, canvas);
            } else if (shape instanceof XSLFTextShape) {
                // the text may run below its box, as on the slide
                ColumnText column = new ColumnText(canvas);
                // The column runs from the box's left edge to its right edge, and from its top
                // down to y 0. Text that still does not fit is not drawn by go().
                column.setSimpleColumn(x, 0, x + w, top);
                for (XSLFTextParagraph p : ((XSLFTextShape) shape).getTextParagraphs()) column.addElement(paragraph(p, bf));
                column.go();
            }
        }
    }

    private static Paragraph paragraph(XSLFTextParagraph p, BaseFont bf) {
        Paragraph paragraph = new Paragraph();
        // The size is 18 points until a run gives one, and later runs without a size keep it. For
        // example, runs sized null, 24, null get 18, 24, 24.
        float size = 18;
        for (XSLFTextRun run : p.getTextRuns()) {
            Double runSize = run.getFontSize();
            if (runSize != null) size = runSize.floatValue();
            int style = (run.isBold() ? Font.BOLD : 0) | (run.isItalic() ? Font.ITALIC : 0) | (run.isUnderlined() ? Font.UNDERLINE : 0);
            paragraph.add(new Chunk(run.getRawText(), new Font(bf, size, style)));
        }
        // An empty paragraph gets one space, so it still takes a line of height size times 1.2 and
        // blank lines survive.
        if (paragraph.isEmpty()) paragraph.add(new Chunk(" ", new Font(bf, size)));
        paragraph.setLeading(size * 1.2f);
        TextParagraph.TextAlign align = p.getTextAlign();
        paragraph.setAlignment(align == TextParagraph.TextAlign.CENTER ? Element.ALIGN_CENTER
                : align == TextParagraph.TextAlign.RIGHT ? Element.ALIGN_RIGHT
                : align == TextParagraph.TextAlign.JUSTIFY ? Element.ALIGN_JUSTIFIED : Element.ALIGN_LEFT);
        return paragraph;
    }
}
