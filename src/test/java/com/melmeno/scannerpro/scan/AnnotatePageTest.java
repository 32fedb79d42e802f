/*
 * Checks the annotation round trip. A white 300×400 JPEG opens in ReEditPageImageActivity, and its
 * annotation button starts DoodleActivity for a result. A stroke is drawn there by synthetic
 * touches, and the result puts a red, transparent-elsewhere layer of the page's size into
 * iv_preview_annotation. The page's width and height are read from BitmapAnnotationUtil's
 * singleton after the annotation click.
 */
package com.melmeno.scannerpro.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmeno.scannerpro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.util.BitmapAnnotationUtil;

@RunWith(RobolectricTestRunner.class)
public class AnnotatePageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void touch(View view, int action, float x, float y) {
        // Each event is a single pointer with metaState 0, whose down time and event time are both
        // now. It is recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aStrokeDrawnOnThePageComesBackInTheAnnotationLayer() throws Exception {
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        File jpeg = folder.newFile("page.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The edit screen gets the page's path through the reEditImageFilePath extra.
        Intent start = new Intent().putExtra("reEditImageFilePath", jpeg.getAbsolutePath());
        ReEditPageImageActivity edit = Robolectric.buildActivity(ReEditPageImageActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        edit.findViewById(R.id.iv_annotation).performClick();
        ShadowActivity.IntentForResult doodleStart = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(DoodleActivity.class.getName(), doodleStart.intent.getComponent().getClassName());
        Bitmap undraw = BitmapAnnotationUtil.instance().getBitmapUndraw();
        int w = undraw.getWidth(), h = undraw.getHeight();

        DoodleActivity doodle = Robolectric.buildActivity(DoodleActivity.class, doodleStart.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) doodle.findViewById(android.R.id.content)).getChildAt(0);
        // The doodle layout is measured and laid out by hand at 400×700, so the drawing view has
        // real sizes for the touch coordinates below.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 700);
        View canvasView = root.getChildAt(0);
        // the page is shown fitted and centred in the drawing view
        float scale = Math.min(canvasView.getWidth() / (float) w, canvasView.getHeight() / (float) h);
        // left and top are the margins around the fitted page, so page point (px, py) lands at
        // left + px·scale, top + py·scale.
        float left = (canvasView.getWidth() - w * scale) / 2, top = (canvasView.getHeight() - h * scale) / 2;
        // a horizontal stroke across the middle of the page, from a fifth to four fifths of its width
        touch(canvasView, MotionEvent.ACTION_DOWN, left + w / 5f * scale, top + h / 2f * scale);
        touch(canvasView, MotionEvent.ACTION_MOVE, left + w / 2f * scale, top + h / 2f * scale);
        touch(canvasView, MotionEvent.ACTION_UP, left + w * 4 / 5f * scale, top + h / 2f * scale);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick(); // 完成
        assertTrue(doodle.isFinishing());

        // RESULT_OK is returned with null data, so the annotation layer that appears must come
        // from elsewhere than the result intent.
        shadowOf(edit).receiveResult(doodleStart.intent, Activity.RESULT_OK, null);
        ImageView annotationView = (ImageView) edit.findViewById(R.id.iv_preview_annotation);
        Bitmap annotation = ((BitmapDrawable) annotationView.getDrawable()).getBitmap();
        assertEquals(w, annotation.getWidth());
        assertEquals(h, annotation.getHeight());
        // The stroke runs along row h/2 from w/5 to 4w/5, so (w/2, h/2) and (w/4, h/2) are red.
        // Row h/4 lies away from it and stays transparent.
        assertEquals(Color.RED, annotation.getPixel(w / 2, h / 2));
        assertEquals(Color.RED, annotation.getPixel(w / 4, h / 2));
        assertEquals(Color.TRANSPARENT, annotation.getPixel(w / 2, h / 4));
    }
}
