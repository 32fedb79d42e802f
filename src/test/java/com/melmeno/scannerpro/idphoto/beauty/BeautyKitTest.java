/*
 * Runs BeautyFaceKit smoothing and whitening and MagnifyEyeKit's eye enlargement on a decoded
 * portrait resource. The effects are measured with integer luma statistics over fixed regions: the
 * mean and roughness of a cheek patch, and counts of dark pixels in small discs around the eyes.
 * The tests also check that the source pixels, size, config and transparent areas are kept.
 */
package com.melmeno.scannerpro.idphoto.beauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ID photo's beauty slider on a real portrait: astronaut.jpg, 256 x 256, eyes at about (101, 50) and (124, 52). */
@RunWith(RobolectricTestRunner.class)
public class BeautyKitTest {

    /**
     * The decoded bitmap may be immutable, so it is copied to a mutable ARGB_8888 bitmap for
     * setPixel. A missing resource makes the decode return null and the copy throw.
     */
    private static Bitmap portrait() {
        return BitmapFactory.decodeStream(BeautyKitTest.class.getResourceAsStream("/idphoto/astronaut.jpg"))
                .copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /**
     * Uses the BT.601 weights 299, 587 and 114 out of 1000 with integer division, giving a value
     * from 0 to 255; white gives 255.
     */
    private static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /** mean and mean absolute difference to the right-hand neighbour of the luma over a patch of the left cheek */
    private static double[] cheek(Bitmap b) {
        double sum = 0, rough = 0;
        int n = 0;
        for (int y = 58; y < 68; y++) {
            for (int x = 95; x < 105; x++) {
                sum += luma(b.getPixel(x, y));
                rough += Math.abs(luma(b.getPixel(x + 1, y)) - luma(b.getPixel(x, y)));
                n++;
            }
        }
        return new double[]{sum / n, rough / n};
    }

    /** pixels darker than the skin within 5 px of the point */
    private static int dark(Bitmap b, int cx, int cy) {
        int n = 0;
        for (int y = cy - 5; y <= cy + 5; y++) {
            for (int x = cx - 5; x <= cx + 5; x++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 25 && luma(b.getPixel(x, y)) < 90) n++;
            }
        }
        return n;
    }

    @Test
    public void skinIsSmoothedAndWhitenedOnNewBitmaps() {
        // Both kits are given the same source, and its pixels are saved beforehand to prove that
        // neither call changes them.
        Bitmap src = portrait();
        int[] before = pixels(src);
        double[] original = cheek(src);

        Bitmap smooth = BeautyFaceKit.startSkinSmooth(src, 10f);
        Bitmap white = BeautyFaceKit.startSkinWhite(src, 1f);

        assertArrayEquals(before, pixels(src));
        assertNotSame(src, smooth);
        assertEquals(256, smooth.getWidth());
        // Smoothing must cut cheek roughness by more than 30%, and whitening must raise the
        // cheek's mean luma by more than 10.
        assertTrue(cheek(smooth)[1] < original[1] * 0.7);
        assertTrue(cheek(white)[0] > original[0] + 10);
    }

    @Test
    public void eyeIsEnlargedAroundItsPointAndTheFarCornerKeepsItsTransparency() {
        Bitmap src = portrait();
        // Makes the bottom-right 20 by 20 block, x and y 236..255, fully transparent.
        for (int y = 236; y < 256; y++) {
            for (int x = 236; x < 256; x++) src.setPixel(x, y, Color.TRANSPARENT);
        }
        Point left = new Point(101, 50), right = new Point(124, 52);

        // With these arguments, the left eye's dark count must grow by more than 1.3 times, while
        // the right eye's disc must stay exactly the same.
        Bitmap out = MagnifyEyeKit.magnifyEye(src, left, right, 11, 4f, 0f);

        assertEquals(src.getWidth(), out.getWidth());
        assertEquals(src.getConfig(), out.getConfig());
        assertTrue(dark(out, 101, 50) > dark(src, 101, 50) * 1.3);
        assertEquals(dark(src, 124, 52), dark(out, 124, 52));
        // (250, 250) lies inside the transparent block, and (0, 0) lies far from both eyes; both
        // must come through unchanged.
        assertEquals(0, Color.alpha(out.getPixel(250, 250)));
        assertEquals(src.getPixel(0, 0), out.getPixel(0, 0));
    }
}
