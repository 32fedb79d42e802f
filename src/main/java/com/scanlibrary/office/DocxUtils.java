/*
 * Appends one JPEG as a new last paragraph of an existing .docx and writes the document back over
 * the same file.
 */
package com.scanlibrary.office;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocxUtils {

    /**
     * 在已有的docx末尾加一段，放一张width x height(像素)的jpg图片，再存回原文件
     */
    public static void addJpgToWord(String docxPath, InputStream jpg, int width, int height) throws IOException, InvalidFormatException {
        // The whole document is read and the input closed before the same path is opened for
        // writing, so the file is not truncated while it is still being read.
        InputStream in = new FileInputStream(docxPath);
        CustomXWPFDocument document;
        try {
            document = new CustomXWPFDocument(in);
        } finally {
            in.close();
        }
        try {
            // pixelToEMU converts the pixel sizes to EMUs, so the picture is shown at width x
            // height whatever the JPEG's own size. The jpg stream is not closed here; it stays
            // with the caller.
            document.createParagraph().createRun().addPicture(jpg, Document.PICTURE_TYPE_JPEG, "page.jpg",
                    Units.pixelToEMU(width), Units.pixelToEMU(height));
            OutputStream out = new FileOutputStream(docxPath);
            try {
                document.write(out);
            } finally {
                out.close();
            }
        } finally {
            document.close();
        }
    }
}
