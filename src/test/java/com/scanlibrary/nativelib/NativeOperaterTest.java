/*
 * Tests native bitmap operations in BitmapOperater and BeautyOperater on 160×160 synthetic pages
 * with three dark lines: enhancement with and without a border, recolouring of ink and signatures,
 * removal of white paper, black and white that keeps coloured ink, and skin smoothing with
 * whitening. The operations on BitmapOperater change the bitmap passed in. Pixel (80, 60) is
 * always paper, while (80, 41) and (6, 41) are ink, the latter near the left edge.
 */
package com.scanlibrary.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NativeOperaterTest {

    /** a page of the given colour with three dark "text lines" across it (rows 40-43, 80-83, 120-123) */
    private static Bitmap page(int paper, int ink) {
        // Lines span x 4 to 155 on rows 40–43, 80–83 and 120–123.
        Bitmap b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(paper);
        Paint p = new Paint();
        p.setColor(ink);
        Canvas c = new Canvas(b);
        for (int y = 40; y <= 120; y += 40) c.drawRect(4, y, 156, y + 4, p);
        return b;
    }

    private static int luma(int c) {
        // Luma with weights 299, 587 and 114 in integer per-mille; e.g. rgb(170, 168, 160) gives
        // (50830 + 98616 + 18240) / 1000 = 167.
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    @Test
    public void enhancementWhitensGreyBackgroundKeepsTextAndWhitensBorder() {
        Bitmap b = page(Color.rgb(170, 168, 160), Color.rgb(30, 30, 30));
        // the callers' values after a reset (background 100) with the contrast slider at 30 of 150
        BitmapOperater.operationBeautify(b, 0, 100, 1 + 30 / 150f);
        // Paper must rise to luma 250 or more, while ink stays at 60 or less, including near the
        // left edge.
        assertTrue(luma(b.getPixel(80, 60)) >= 250);
        assertTrue(luma(b.getPixel(80, 41)) <= 60);
        assertTrue(luma(b.getPixel(6, 41)) <= 60);

        Bitmap half = page(Color.rgb(170, 168, 160), Color.rgb(30, 30, 30));
        BitmapOperater.operationBeautify(half, 100, 0.5f, 1f); // border 100%: a white frame of 15% (24 px)
        // x = 6 lies inside the 24-px frame, so it turns pure white even though it was ink.
        assertEquals(Color.WHITE, half.getPixel(6, 41));
        // With a background value of 0.5 the paper is lightened only partly, to between 180 and
        // 250.
        int bg = luma(half.getPixel(80, 60));
        assertTrue(bg > 180 && bg < 250);
        assertTrue(luma(half.getPixel(80, 41)) <= 60);
    }

    @Test
    public void inkAndSignatureTakeTheChosenColour() {
        int color = 0xFF2060C0;
        Bitmap doc = page(Color.WHITE, Color.rgb(40, 40, 40));
        // Passes 0x20, 0x60 and 0xC0 as red, green and blue after the alpha term; the ink must
        // come out as exactly the colour while white stays white.
        BitmapOperater.changeBitmapColorExceptWhite(doc, (color & 0xff000000) >> 24, (color & 0xff0000) >> 16, (color & 0xff00) >> 8, color & 0xff);
        assertEquals(color, doc.getPixel(80, 41));
        assertEquals(Color.WHITE, doc.getPixel(80, 60));

        Bitmap sign = page(Color.TRANSPARENT, Color.BLACK);
        // On a transparent page the black strokes take the colour, and transparent pixels keep
        // alpha 0.
        BitmapOperater.changeBitmapColorExceptAlpha(sign, (color & 0xff000000) >> 24, (color & 0x00ff0000) >> 16, (color & 0x0000ff00) >> 8, color & 0x000000ff);
        assertEquals(color, sign.getPixel(80, 41));
        assertEquals(0, Color.alpha(sign.getPixel(80, 60)));
    }

    @Test
    public void whitePaperAroundSignatureBecomesTransparent() {
        Bitmap b = page(Color.rgb(236, 234, 226), Color.rgb(40, 40, 70));
        // With 25 passed, the off-white paper at (80, 60) and the corner at (2, 2) become fully
        // transparent, while the ink keeps its exact colour.
        BitmapOperater.removeWhiteBackgroundColor(b, 25);
        assertEquals(0, Color.alpha(b.getPixel(80, 60)));
        assertEquals(0, Color.alpha(b.getPixel(2, 2)));
        assertEquals(Color.rgb(40, 40, 70), b.getPixel(80, 41));
    }

    @Test
    public void blackWhiteModeWhitensBackgroundKeepsColouredInk() {
        Bitmap src = page(Color.rgb(180, 170, 150), Color.rgb(150, 20, 20));
        Bitmap mask = page(Color.WHITE, Color.BLACK);
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);
        // Where the mask is white, dst turns white; where it is black, dst keeps src's coloured
        // ink. src itself is not changed.
        BeautyOperater.jniBeautifyByWhiteBlackMode(src, mask, dst);
        assertEquals(Color.WHITE, dst.getPixel(80, 60));
        assertEquals(Color.rgb(150, 20, 20), dst.getPixel(80, 41));
        assertEquals(Color.rgb(180, 170, 150), src.getPixel(80, 60));
    }

    @Test
    public void skinSmoothingReducesNoiseAndWhiteningBrightens() {
        Bitmap face = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise repeat. Each pixel gets the same n in −20..20 on all three
        // channels around a skin tone.
        Random rnd = new Random(3);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 120; x++) {
                int n = rnd.nextInt(41) - 20;
                face.setPixel(x, y, Color.rgb(214 + n, 162 + n, 130 + n));
            }
        // The bitmap is copied into a native buffer that the beautify calls work on. The smoothed
        // result is read out, then whitening is applied to the same stored data, so white is
        // smoothed and whitened. The buffer is freed and the beautifier uninitialised at the end.
        ByteBuffer data = BeautyOperater.jniStoreBitmapData(face);
        BeautyOperater.jniInitMagicBeautify(data);
        BeautyOperater.jniStartSkinSmooth(4.6f);
        Bitmap smooth = BeautyOperater.jniGetBitmapFromStoredBitmapData(data);
        BeautyOperater.jniStartWhiteSkin(0.36f);
        Bitmap white = BeautyOperater.jniGetBitmapFromStoredBitmapData(data);
        BeautyOperater.jniFreeBitmapData(data);
        BeautyOperater.jniUnInitMagicBeautify();

        // Smoothing must halve the red channel's spread, and whitening must raise mean luma by
        // more than 10.
        assertTrue(stddevOfRed(smooth) < stddevOfRed(face) / 2);
        assertTrue(meanLuma(white) > meanLuma(smooth) + 10);
    }

    private static double stddevOfRed(Bitmap b) {
        // Population standard deviation sqrt(E[v²] − E[v]²) over the 100×100 interior, skipping a
        // 10-px border.
        double s = 0, q = 0;
        int n = 0;
        for (int y = 10; y < 110; y++)
            for (int x = 10; x < 110; x++, n++) {
                int v = Color.red(b.getPixel(x, y));
                s += v;
                q += v * v;
            }
        return Math.sqrt(q / n - (s / n) * (s / n));
    }

    private static double meanLuma(Bitmap b) {
        double s = 0;
        for (int y = 10; y < 110; y++)
            for (int x = 10; x < 110; x++) s += luma(b.getPixel(x, y));
        // 10000 is the number of pixels sampled, 100 × 100.
        return s / 10000;
    }
}
