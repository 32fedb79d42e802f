package com.scanlibrary.office;

import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.OutputStream;

/**
 * What WordToPdf, ExcelToPdf and PptToPdf share: the PDF file they write, the font, the pictures.
 */
class OfficePdf {

    /** dir/fileName.pdf, its folder made */
    static File target(String dir, String fileName) {
        File out = new File(dir, fileName + ".pdf");
        out.getParentFile().mkdirs();
        return out;
    }

    /** opens the document onto the stream; an empty source still gives a page */
    static PdfWriter open(Document document, OutputStream out) throws Exception {
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        writer.setPageEmpty(false);
        return writer;
    }

    /** Chinese and Latin text, as PdfUtils writes it */
    static BaseFont font() throws Exception {
        return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
    }

    /** the picture at width x height points (its own size when 0), no wider than maxWidth; null if iText cannot read it */
    static Image picture(byte[] data, float width, float height, float maxWidth) {
        try {
            Image image = Image.getInstance(data);
            if (width > 0 && height > 0) image.scaleAbsolute(width, height);
            if (image.getScaledWidth() > maxWidth) image.scaleToFit(maxWidth, maxWidth * image.getScaledHeight() / image.getScaledWidth());
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /** a failed conversion leaves no file; the caller gets the path and fails to read it */
    static String fail(String tag, File out, Exception e) {
        Log.e(tag, "conversion to " + out + " failed", e);
        out.delete();
        return out.getAbsolutePath();
    }
}
