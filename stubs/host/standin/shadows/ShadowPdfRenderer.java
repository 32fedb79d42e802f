// Stand-in for the host's android.graphics.pdf.PdfRenderer and PdfRenderer.Page, which do not run under
// Robolectric (the constructor fails in ParcelFileDescriptor.detachFd): Robolectric shadows that read the
// document with pdfbox-android (page count and sizes) and draw its pages with Debian's poppler (pdftocairo, on a
// transparent ground), as the host's PDFium draws only the page's content over the bitmap the app gives it.
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private ParcelFileDescriptor input;
    private File file;
    private PDDocument document;
    private PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        this.input = input;
        file = File.createTempFile("pdfrenderer", ".pdf");
        Files.copy(new FileInputStream(input.getFileDescriptor()), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        document = PDDocument.load(file);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * A renderer that was already closed is not refused here, unlike the platform, which throws
     * IllegalStateException.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (currentPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        currentPage = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage page = Shadow.extract(currentPage);
        page.renderer = this;
        page.index = index;
        return currentPage;
    }

    /**
     * There is no check for a page still open or for a second close, where the platform throws
     * IllegalStateException in both cases.
     */
    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
        file.delete();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        // page size in points (1/72 inch), as the page is shown (rotation applied)
        @Implementation
        protected int getWidth() {
            PDPage page = renderer.document.getPage(index);
            return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getHeight() {
            PDPage page = renderer.document.getPage(index);
            return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        }

        // with no transform the page is stretched over destClip (or the whole bitmap), as the host does
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // renderMode is ignored, and neither the bitmap's config nor the transform is checked,
            // where the platform throws IllegalArgumentException for an unknown mode, a bitmap
            // that is not ARGB_8888 or a transform that is not affine.
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            Matrix matrix = new Matrix(); // page points to the bitmap's pixels
            if (transform != null) {
                matrix.set(transform);
            } else {
                matrix.setScale((float) clip.width() / getWidth(), (float) clip.height() / getHeight());
                matrix.postTranslate(clip.left, clip.top);
            }
            float[] m = new float[9];
            matrix.getValues(m);
            float scale = Math.max(Math.abs(m[Matrix.MSCALE_X]) + Math.abs(m[Matrix.MSKEW_X]),
                    Math.abs(m[Matrix.MSKEW_Y]) + Math.abs(m[Matrix.MSCALE_Y]));
            File png = File.createTempFile("pdfpage", "");
            Process poppler = new ProcessBuilder("pdftocairo", "-png", "-transp", "-singlefile", "-r", String.valueOf(72 * scale),
                    "-f", String.valueOf(index + 1), "-l", String.valueOf(index + 1), renderer.file.getPath(), png.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            try {
                poppler.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            Bitmap page = BitmapFactory.decodeFile(png.getPath() + ".png");
            png.delete();
            new File(png.getPath() + ".png").delete();
            if (page == null) {
                throw new IOException("pdftocairo drew no page " + index);
            }
            Canvas canvas = new Canvas(destination);
            canvas.clipRect(clip);
            canvas.concat(matrix);
            canvas.scale((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
            canvas.drawBitmap(page, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * A second close is not refused, unlike the platform's Page.close, which throws
         * IllegalStateException.
         */
        @Implementation
        protected void close() {
            renderer.currentPage = null;
        }
    }
}
