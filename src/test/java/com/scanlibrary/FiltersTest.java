/*
 * Tests two scan filters on a synthetic page whose right half is darker, as if shaded: OpenCV's
 * adaptive-threshold black and white, and ScanActivity's shadow filter. Each must turn the paper
 * light and keep the text dark on both halves without changing the input bitmap.
 */
package com.scanlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.scanlibrary.nativelib.OpenCVOperater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    // a page photographed with a shadow over its right half: paper 220 / 110, text lines 40 / 20
    private static Bitmap shadowedPage() {
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 220, 220));
        canvas.drawRect(0, 0, 200, 300, paint);
        paint.setColor(Color.rgb(110, 110, 110));
        canvas.drawRect(200, 0, 400, 300, paint);
        // y takes 100, 150 and 200, giving three 4-px lines on each half; row 152 falls inside the
        // middle line and row 30 is paper.
        for (int y = 100; y <= 200; y += 50) {
            paint.setColor(Color.rgb(40, 40, 40));
            canvas.drawRect(20, y, 180, y + 4, paint);
            paint.setColor(Color.rgb(20, 20, 20));
            canvas.drawRect(220, y, 380, y + 4, paint);
        }
        return page;
    }

    @Test
    public void openCvBlackWhiteKeepsTextBlackAndPaperWhiteInTheShadow() {
        Bitmap page = shadowedPage();
        // The gray mat is set before thresholding and cleared afterwards, so this static state
        // does not carry over into other tests.
        OpenCVOperater.setCurrentGrayMat(page);
        Bitmap bw = OpenCVOperater.getBlackWhiteByAdaptiveThreshold(page, 0);
        OpenCVOperater.clear();

        assertEquals(Color.WHITE, bw.getPixel(100, 30));
        assertEquals(Color.WHITE, bw.getPixel(300, 30));
        assertEquals(Color.BLACK, bw.getPixel(100, 152));
        assertEquals(Color.BLACK, bw.getPixel(300, 152));
        // The shaded paper of the input keeps its grey 110 after thresholding.
        assertEquals(Color.rgb(110, 110, 110), page.getPixel(300, 30));
    }

    @Test
    public void shadowFilterEvensThePaperAndLeavesTheInputAlone() {
        Bitmap page = shadowedPage();
        // The filter must return a new bitmap and leave the input neither recycled nor changed.
        Bitmap result = ScanActivity.instance().getShadowBitmapByMatrix(page);

        assertNotSame(page, result);
        assertTrue(!page.isRecycled() && page.getPixel(300, 30) == Color.rgb(110, 110, 110));
        // Paper on both halves must come out above 240 in red, and text below 80.
        assertTrue(Color.red(result.getPixel(100, 30)) > 240);
        assertTrue(Color.red(result.getPixel(300, 30)) > 240);
        assertTrue(Color.red(result.getPixel(100, 152)) < 80);
        assertTrue(Color.red(result.getPixel(300, 152)) < 80);
    }
}
