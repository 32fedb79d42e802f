/*
 * Checks that a signature moved and rotated inside SingleTouchView is drawn onto the page where
 * the view shows it. The test lays the view out at 600 by 800 and feeds it two synthetic touch
 * gestures. It then compares the page built by saveSignatureToImage, which recomputes placement
 * from the view's getters, with the view's own drawing, over a grid of points inside the
 * signature.
 */
package com.melmeno.scannerpro.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleTouchViewTest {

    /**
     * The two colours differ by 160 in red and blue, far beyond near's tolerance of 30, so each
     * half of the signature can be told apart after resampling.
     */
    private static final int GREEN = 0xFF00A000;
    private static final int MAGENTA = 0xFFA000A0;

    /**
     * Down time and event time are both the current uptime, and meta state is 0. The event is
     * recycled after dispatch because obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The signature drawn on the page as DocSignatureToOriginalActivity.saveSignatureToImage draws it, page shown at its own width. */
    private static Bitmap saveSignatureToImage(Bitmap docBitmap, int previewWidth, Bitmap signBitmap, SingleTouchView view) {
        // s1 converts preview pixels to page pixels; with a 600 px page shown 600 px wide it is 1.
        // s_p is the shown width over the bitmap width, here 200 / 100 = 2.
        float s1 = 1f * docBitmap.getWidth() / previewWidth;
        int w = view.getImageShowWidth();
        int h = view.getImageShowHeight();
        int touchW = view.getmDrawableWidth();
        int touchH = view.getmDrawableHeight();
        float s_p = 1f * w * s1 / signBitmap.getWidth();
        float deg = view.getImageDegree();
        float offsetX = view.getOffsetX();
        float offsetY = view.getOffsetY();
        Bitmap bitmapAfterSign = Bitmap.createBitmap(docBitmap.getWidth(), docBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmapAfterSign);
        Paint mPaint = new Paint();
        Matrix matrix = new Matrix();
        mPaint.setAntiAlias(true);
        // The order matters: scale first, then rotate about the centre of the scaled image, then
        // move that frame to the view position plus offset plus half the drawable size, all times
        // s1. The halves use integer division, so odd sizes lose half a pixel.
        matrix.setScale(s_p, s_p);
        matrix.postRotate(deg % 360, (w / 2) * s1, (h / 2) * s1);
        matrix.postTranslate(
                (view.getX() + offsetX + touchW / 2) * s1,
                (view.getY() + offsetY + touchH / 2) * s1);
        // The page is drawn first so that the signature lands on top of it.
        mCanvas.drawBitmap(docBitmap, 0, 0, mPaint);
        mCanvas.drawBitmap(signBitmap, matrix, mPaint);
        return bitmapAfterSign;
    }

    /**
     * Compares only the red, green and blue channels, each within 29; alpha is ignored.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 30 && Math.abs(Color.green(a) - Color.green(b)) < 30
                && Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    @Test
    public void movedAndRotatedSignatureIsSavedWhereItIsShown() {
        // The bare Activity serves only as the Context for the views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        SingleTouchView view = new SingleTouchView(activity);
        parent.addView(view, new FrameLayout.LayoutParams(600, 800));
        // Measuring and laying out at 0,0 gives the view its 600 by 800 size and makes getX() and
        // getY() zero in the save math.
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 800);

        // signature: left half green, right half magenta, shown at twice its size in the middle
        Bitmap sign = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        sign.eraseColor(GREEN);
        for (int x = 50; x < 100; x++) for (int y = 0; y < 50; y++) sign.setPixel(x, y, MAGENTA);
        view.setImageBitamp(sign);
        view.setImageScale(2f);

        // drag by (50, 30), then turn the bottom-right control 90 degrees clockwise around the centre (350, 430)
        touch(view, MotionEvent.ACTION_DOWN, 300, 400);
        touch(view, MotionEvent.ACTION_MOVE, 350, 430);
        touch(view, MotionEvent.ACTION_UP, 350, 430);
        touch(view, MotionEvent.ACTION_DOWN, 450, 480);
        touch(view, MotionEvent.ACTION_MOVE, 300, 530);
        touch(view, MotionEvent.ACTION_UP, 300, 530);
        assertEquals(90f, view.getImageDegree(), 0.01f);
        assertEquals(200, view.getImageShowWidth());

        // A page the same size as the preview keeps s1 at 1, so saved and shown pixels share
        // coordinates.
        Bitmap doc = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        doc.eraseColor(Color.WHITE);
        Bitmap saved = saveSignatureToImage(doc, 600, sign, view);
        Bitmap shown = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        shown.eraseColor(Color.WHITE);
        view.draw(new Canvas(shown));

        // turned clockwise, the green left half is on top: x 300..400, y 330..430 green, 430..530 magenta
        assertTrue(near(saved.getPixel(350, 380), GREEN));
        assertTrue(near(saved.getPixel(350, 480), MAGENTA));
        // These two points lie 10 px outside the rotated image's left and top edges.
        assertTrue(near(saved.getPixel(290, 430), Color.WHITE));
        assertTrue(near(saved.getPixel(350, 320), Color.WHITE));
        // The grid runs 5 px inside the left and right edges (300..400) and 15 px inside the top
        // and bottom edges (330..530), keeping clear of antialiased borders.
        for (int x = 305; x <= 395; x += 5) {
            for (int y = 345; y <= 515; y += 5) {
                assertTrue("at " + x + "," + y, near(saved.getPixel(x, y), shown.getPixel(x, y)));
            }
        }
    }
}
