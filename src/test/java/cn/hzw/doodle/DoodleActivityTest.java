package cn.hzw.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.hzw.doodle.util.BitmapAnnotationUtil;

@RunWith(RobolectricTestRunner.class)
public class DoodleActivityTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aStrokeComesBackInTheAnnotationLayer() {
        // as CameraResultActivity.doStartAnnotation: the page to draw on, annotation mode, red 5
        Bitmap page = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        BitmapAnnotationUtil.instance().clearAll();
        BitmapAnnotationUtil.instance().setEraserMode(false);
        BitmapAnnotationUtil.instance().setBitmapUndraw(page);
        DoodleParams params = new DoodleParams();
        params.mPaintUnitSize = 5;
        params.mPaintColor = Color.RED;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DoodleActivity.startActivityForResult(host, params, 233);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(233, started.requestCode);

        DoodleActivity doodle = Robolectric.buildActivity(DoodleActivity.class, started.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) doodle.findViewById(android.R.id.content)).getChildAt(0);
        View canvasView = root.getChildAt(0);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 700);
        // the page is shown fitted: 200x300 in the view's width gives scale 2 (or less when the view is shorter)
        float scale = Math.min(canvasView.getWidth() / 200f, canvasView.getHeight() / 300f);
        float left = (canvasView.getWidth() - 200 * scale) / 2, top = (canvasView.getHeight() - 300 * scale) / 2;
        // a horizontal stroke across the page at y = 150, from x = 40 to x = 160
        touch(canvasView, MotionEvent.ACTION_DOWN, left + 40 * scale, top + 150 * scale);
        touch(canvasView, MotionEvent.ACTION_MOVE, left + 100 * scale, top + 150 * scale);
        touch(canvasView, MotionEvent.ACTION_UP, left + 160 * scale, top + 150 * scale);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick(); // 完成

        assertTrue(doodle.isFinishing());
        Bitmap annotation = BitmapAnnotationUtil.instance().getBitmapAnnotation();
        assertNotNull(annotation);
        assertEquals(200, annotation.getWidth());
        assertEquals(300, annotation.getHeight());
        assertEquals(Color.RED, annotation.getPixel(100, 150));
        assertEquals(Color.RED, annotation.getPixel(50, 150));
        assertEquals(Color.TRANSPARENT, annotation.getPixel(100, 100));
        assertNull(BitmapAnnotationUtil.instance().getBitmapEraser());
    }
}
