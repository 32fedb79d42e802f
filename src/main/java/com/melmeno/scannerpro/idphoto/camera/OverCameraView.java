/*
 * Overlay on the ID camera preview. It draws corner marks around a tapped spot and points the
 * camera's focus and metering at that spot. While isFoucuing is set, taps are ignored; the caller
 * clears it with setFoucuing(false) and removes the marks with disDrawTouchFocusRect.
 */
package com.melmeno.scannerpro.idphoto.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机预览上的点击对焦框：在点击处画框，并把该区域设为相机的对焦和测光区域
 */
public class OverCameraView extends AppCompatImageView {

    private static final String TAG = "OverCameraView";
    /**
     * Side of the tap square in view pixels. The corner strokes are a quarter of it, 50 px.
     */
    private static final int FOCUS_RECT_SIZE = 200;

    private Rect mTouchFocusRect;
    private boolean isFoucuing;
    private Paint mPaint;

    public OverCameraView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public void setTouchFoucusRect(Camera camera, Camera.AutoFocusCallback autoFocusCallback, float x, float y) {
        // The flag stays true when this returns, even after an exception, so every later tap is
        // dropped until setFoucuing(false) is called.
        if (isFoucuing) {
            return;
        }
        isFoucuing = true;
        int half = FOCUS_RECT_SIZE / 2;
        // A 200 px square centred on the tap. Near an edge it can extend past the view; the clamp
        // below deals with that.
        mTouchFocusRect = new Rect((int) x - half, (int) y - half, (int) x + half, (int) y + half);
        invalidate();
        try {
            // 预览顺时针转了 90 度：界面的 y 是相机的 x，界面的 x 反过来是相机的 y，相机坐标为 -1000..1000
            int width = Math.max(1, getWidth());
            int height = Math.max(1, getHeight());
            // Example on a 1080x1920 view with a tap at (540, 960): the rect spans x 440..640 and
            // y 860..1060. With integer division this gives camera left 860*2000/1920-1000 = -105,
            // top 1000-640*2000/1080 = -185, right 104 and bottom 186.
            Rect area = new Rect(
                    clamp((mTouchFocusRect.top * 2000 / height) - 1000),
                    clamp(1000 - (mTouchFocusRect.right * 2000 / width)),
                    clamp((mTouchFocusRect.bottom * 2000 / height) - 1000),
                    clamp(1000 - (mTouchFocusRect.left * 2000 / width)));
            List<Camera.Area> areas = new ArrayList<>();
            // One area at the top weight of 1000. Each list is applied only when the camera
            // reports it supports at least one area of that kind.
            areas.add(new Camera.Area(area, 1000));
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Any focus run in progress is cancelled before the new parameters go in. A fresh
            // autofocus then reports to the caller's callback.
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.e(TAG, "focus: " + e.getMessage());
        }
    }

    private static int clamp(int value) {
        // Camera.Area bounds must stay in -1000..1000, so a tap near an edge is pinned to the
        // border, e.g. -1120 becomes -1000.
        return Math.max(-1000, Math.min(1000, value));
    }

    public void setFoucuing(boolean foucuing) {
        isFoucuing = foucuing;
    }

    public void disDrawTouchFocusRect() {
        // With no rect, onDraw draws only the underlying image.
        mTouchFocusRect = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTouchFocusRect == null) {
            return;
        }
        // 四个角的折线
        Rect r = mTouchFocusRect;
        // Each corner gets two strokes of len pixels, one along the top or bottom edge and one
        // along the side, both pointing inward.
        int len = FOCUS_RECT_SIZE / 4;
        canvas.drawLine(r.left, r.top, r.left + len, r.top, mPaint);
        canvas.drawLine(r.left, r.top, r.left, r.top + len, mPaint);
        canvas.drawLine(r.right, r.top, r.right - len, r.top, mPaint);
        canvas.drawLine(r.right, r.top, r.right, r.top + len, mPaint);
        canvas.drawLine(r.left, r.bottom, r.left + len, r.bottom, mPaint);
        canvas.drawLine(r.left, r.bottom, r.left, r.bottom - len, mPaint);
        canvas.drawLine(r.right, r.bottom, r.right - len, r.bottom, mPaint);
        canvas.drawLine(r.right, r.bottom, r.right, r.bottom - len, mPaint);
    }
}
