// Stand-in for the host's android.graphics.pdf.PdfRenderer and PdfRenderer.Page, which do not run under
// Robolectric (the constructor fails in ParcelFileDescriptor.detachFd): Robolectric shadows that read the
// document with pdfbox-android and draw its pages with com.tom_roush.pdfbox.rendering.PDFRenderer.
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        this.input = input;
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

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

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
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
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            // the host draws only the page's content over the bitmap as the app filled it: pdfbox's one
            // drawRect is its page fill in the paint's colour (black), left out here
            Canvas canvas = new Canvas(destination) {
                @Override
                public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                }
            };
            canvas.clipRect(clip);
            float scaleX = 1;
            float scaleY = 1;
            if (transform != null) {
                canvas.concat(transform);
            } else {
                canvas.translate(clip.left, clip.top);
                scaleX = (float) clip.width() / getWidth();
                scaleY = (float) clip.height() / getHeight();
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            new PDFRenderer(renderer.document).renderPageToGraphics(index, paint, canvas, scaleX, scaleY);
        }

        @Implementation
        protected void close() {
            renderer.currentPage = null;
        }
    }
}
