package me.pqpo.smartcropperlib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    @Test
    public void findsTheLightPageOnADarkPictureAndCropsItUpright() {
        // a tilted light page with a red mark in its top-left corner, on a dark table
        Bitmap picture = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF202020);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFF0F0F0);
        Path page = new Path();
        page.moveTo(60, 80);
        page.lineTo(330, 60);
        page.lineTo(350, 430);
        page.lineTo(40, 450);
        page.close();
        canvas.drawPath(page, paint);
        paint.setColor(Color.RED);
        canvas.drawCircle(95, 115, 15, paint);

        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageToCrop(picture);
        Bitmap cropped = view.crop();

        // the page's longer sides: top 270.7 / bottom 310.3 wide, left 370.1 / right 370.5 high
        assertEquals(310, cropped.getWidth(), 6);
        assertEquals(370, cropped.getHeight(), 6);
        int w = cropped.getWidth(), h = cropped.getHeight();
        for (int[] p : new int[][]{{w - 8, 8}, {w - 8, h - 8}, {8, h - 8}, {w / 2, h / 2}}) {
            assertTrue("page at " + p[0] + "," + p[1], near(cropped.getPixel(p[0], p[1]), 0xFFF0F0F0));
        }
        assertTrue("mark stays top-left", near(cropped.getPixel(w * 35 / 290, h * 35 / 370), Color.RED));

        // with auto scan off the corners are the picture's own
        view.setAutoScanEnable(false);
        view.setImageToCrop(picture);
        Bitmap whole = view.crop();
        assertEquals(400, whole.getWidth());
        assertEquals(500, whole.getHeight());
        assertTrue(near(whole.getPixel(5, 5), 0xFF202020));
    }
}
