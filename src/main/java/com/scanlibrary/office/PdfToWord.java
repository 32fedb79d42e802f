/*
 * Converts the PDF named ssqqll.pdf in the external storage root into a .docx file of the same
 * name in the same folder, with one paragraph per page. The static entry point creates an instance
 * and calls the private worker, which loads the PDF with PDFBox and extracts each page's text in
 * reading position. It adds each page's text as a single run to a CustomXWPFDocument and then
 * writes that document to the file. It returns the .docx path, or null if an IOException occurred.
 */
package com.scanlibrary.office;

import android.os.Environment;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class PdfToWord {
    public static String Pdf2Word() {
        // Each call builds a new instance, so calls share no state.
        return new PdfToWord().pdf2Word();
    }

    private PdfToWord() {

    }

    private String pdf2Word() {
        String filePathSuccie = null;
        PDDocument document = null;
        FileOutputStream fos = null;
        try {
            String filePath = Environment.getExternalStorageDirectory()
                    .getPath()
                    + "/ssqqll.pdf";
            File pdfFile = new File(filePath);
            document = PDDocument.load(pdfFile);

            //Create an empty target file
            String targetFileName = filePath.substring(0, filePath.lastIndexOf("."))
                    + ".docx";
            // The path is set before conversion starts and reset to null in the catch, so a
            // non-null result means the write finished without an IOException.
            filePathSuccie = targetFileName;
            File doc = new File(targetFileName);
            // createNewFile runs only when the file is missing; an existing file is overwritten by
            // the output stream opened below.
            if (!doc.exists()) {
                doc.createNewFile();
            }
            XWPFDocument wordDocument = new CustomXWPFDocument();

            //Pages of PDF
            int pages = document.getNumberOfPages();

            //Stream for OutPut Doc
            fos = new FileOutputStream(doc);


            // A PDF with zero pages still yields a written, empty .docx.
            for (int i = 0; i < pages; i++) {
                PDPage singlePage = document.getPage(i);

                PDResources resources = singlePage.getResources();
                //XObject names of the page are fetched but not used
                Iterator<COSName> xobjects = resources.getXObjectNames().iterator();

                // A new stripper is made per page, so the page range set on it below applies only
                // to that page.
                PDFTextStripper stp = new PDFTextStripper();

                //Settings for extract the PDF; the stripper counts pages from 1
                stp.setSortByPosition(true);
                stp.setStartPage(i + 1);
                stp.setEndPage(i + 1);
                //Get content of i Page PDF
                String content = stp.getText(document);

                //Writing to Doc file
                XWPFParagraph para = wordDocument.createParagraph();
                XWPFRun xwpfrun = para.createRun();
                xwpfrun.setText(content);

                // 可以设置字体格式等
                xwpfrun.setFontFamily("仿宋");
                // The size is in points.
                xwpfrun.setFontSize(11);
                para.setWordWrap(true);

            }
            //Writing the Document From the Stream
            wordDocument.write(fos);
            fos.close();
            document.close();

            System.out.println("pdf转换解析结束！！----");
        } catch (IOException e) {
            filePathSuccie = null;
            e.printStackTrace();
        } finally {
            // The finally block releases both resources even when an IOException skips the closes
            // inside the try.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(document);
        }
        //返回生成的filePath
        return filePathSuccie;
    }
}
