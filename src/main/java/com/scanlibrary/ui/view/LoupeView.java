/*
 * Shows a bitmap and, while a touch is active, draws an oval magnifier beside the finger with a
 * crosshair. The magnifier shows a 3x enlarged copy of the bitmap, centred on the touched point.
 * setBitmap builds the enlarged copy and the shader-backed oval, and only the first call has any
 * effect. setTouchPosition stores the action, aligns the shader so that the touched point lands at
 * the oval's centre, and places the oval in one of eight directions. onDraw then draws the base
 * bitmap and, unless the last action was ACTION_UP, the oval and crosshair. recycler releases both
 * bitmaps.
 */
package com.scanlibrary.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.scanlibrary.R;
import com.scanlibrary.util.BitmapUtils;

/**
 * 检测角点放大镜类
 */

public class LoupeView extends View {
    /**
     * Oval of size 2*RADIUS whose paint shader samples scaleBitmap; its bounds decide where the
     * magnifier appears.
     */
    private ShapeDrawable shapeDrawable;
    private Paint looupePaint;
    private Bitmap bitmap;
    private Bitmap scaleBitmap;

    //放大镜半径
    private static final int RADIUS = 145;
    //放大倍数
    private static final int TIMES = 3;
    /**
     * Shader local matrix that shifts the enlarged bitmap so the touched point sits at the oval's
     * centre.
     */
    private final Matrix matrixLoupe = new Matrix();

    /**
     * Centre of the magnifier in view coordinates, where the crosshair is drawn.
     */
    private int currentLoupeCenterX;
    private int currentLoupeCenterY;
    //放大镜距离点击的点偏移量
    private int deltaDistance = 230;

    /**
     * Starts as ACTION_UP, so no magnifier is drawn until a touch action arrives.
     */
    private int currentEventAction = MotionEvent.ACTION_UP;

    public LoupeView(Context context) {
        super(context);
        init();
    }

    public LoupeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoupeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setBitmap(Bitmap bitmap) {
        // Only the first bitmap is accepted; later calls are ignored and leave the current images
        // in place.
        if (this.bitmap == null) {
            this.bitmap = bitmap;
            // The enlarged copy holds TIMES squared, that is 9 times, as many pixels as the
            // original.
            scaleBitmap = Bitmap.createScaledBitmap(bitmap, TIMES * bitmap.getWidth(), TIMES * bitmap.getHeight(), true);
            BitmapShader bitmapShader = new BitmapShader(scaleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shapeDrawable = new ShapeDrawable(new OvalShape());
            shapeDrawable.getPaint().setShader(bitmapShader);
            shapeDrawable.setBounds(0, 0, 2 * RADIUS, 2 * RADIUS);
            invalidate();
        }
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);//取消硬件加速
        initPaint();
    }

    private void initPaint() {
        //放大镜十字架画笔
        looupePaint = new Paint();
        looupePaint.setColor(getResources().getColor(R.color.libraryColorPrimary));
        looupePaint.setStrokeWidth(7);
        looupePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until setBitmap has run, which also guarantees that shapeDrawable exists
        // below.
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (currentEventAction == MotionEvent.ACTION_UP) return;
        shapeDrawable.draw(canvas);
        // The crosshair arms reach 20 px on each side of the magnifier centre.
        canvas.drawLine(currentLoupeCenterX - 20, currentLoupeCenterY, currentLoupeCenterX + 20, currentLoupeCenterY, looupePaint);
        canvas.drawLine(currentLoupeCenterX, currentLoupeCenterY - 20, currentLoupeCenterX, currentLoupeCenterY + 20, looupePaint);
    }

    /**
     * setBitmap must have been called before any action other than ACTION_UP, because
     * shapeDrawable is used here. An ACTION_UP only hides the magnifier.
     */
    public void setTouchPosition(int currentEventAction, int moveDirect, int touchX, int touchY) {
        this.currentEventAction = currentEventAction;
        if (currentEventAction == MotionEvent.ACTION_UP) {
            invalidate();
            return;
        }
        // A touch outside the view keeps the previous magnifier position, but the new action is
        // still stored.
        if (touchX < 0 || touchY < 0) return;
        if (touchX > getWidth() || touchY > getHeight()) return;
        // Example: a touch at (100, 50) scales to (300, 150) in the enlarged bitmap, and the
        // translation (-155, -5) moves that point to (145, 145). That point is the centre of the
        // 2*RADIUS oval in the drawable's own coordinates.
        matrixLoupe.setTranslate(RADIUS - touchX * TIMES, RADIUS - touchY * TIMES);
        shapeDrawable.getPaint().getShader().setLocalMatrix(matrixLoupe);

        // 按方向把放大镜偏移到触摸点旁边
        switch (moveDirect) {
            case 0:
                shapeDrawable.setBounds(touchX - RADIUS + deltaDistance, touchY - RADIUS + deltaDistance, touchX + RADIUS + deltaDistance, touchY + RADIUS + deltaDistance);
                currentLoupeCenterX = touchX + deltaDistance;
                currentLoupeCenterY = touchY + deltaDistance;
                break;
            case 1:
                shapeDrawable.setBounds(touchX - RADIUS - deltaDistance, touchY - RADIUS + deltaDistance, touchX + RADIUS - deltaDistance, touchY + RADIUS + deltaDistance);
                currentLoupeCenterX = touchX - deltaDistance;
                currentLoupeCenterY = touchY + deltaDistance;
                break;
            case 2:
                shapeDrawable.setBounds(touchX - RADIUS - deltaDistance, touchY - RADIUS - deltaDistance, touchX + RADIUS - deltaDistance, touchY + RADIUS - deltaDistance);
                currentLoupeCenterX = touchX - deltaDistance;
                currentLoupeCenterY = touchY - deltaDistance;
                break;
            case 3:
                shapeDrawable.setBounds(touchX - RADIUS + deltaDistance, touchY - RADIUS - deltaDistance, touchX + RADIUS + deltaDistance, touchY + RADIUS - deltaDistance);
                currentLoupeCenterX = touchX + deltaDistance;
                currentLoupeCenterY = touchY - deltaDistance;
                break;
            case 4:
                shapeDrawable.setBounds(touchX - RADIUS + deltaDistance, touchY - RADIUS, touchX + RADIUS + deltaDistance, touchY + RADIUS);
                currentLoupeCenterX = touchX + deltaDistance;
                currentLoupeCenterY = touchY;
                break;
            case 5:
                shapeDrawable.setBounds(touchX - RADIUS, touchY - RADIUS + deltaDistance, touchX + RADIUS, touchY + RADIUS + deltaDistance);
                currentLoupeCenterX = touchX;
                currentLoupeCenterY = touchY + deltaDistance;
                break;
            case 6:
                shapeDrawable.setBounds(touchX - RADIUS - deltaDistance, touchY - RADIUS, touchX + RADIUS - deltaDistance, touchY + RADIUS);
                currentLoupeCenterX = touchX - deltaDistance;
                currentLoupeCenterY = touchY;
                break;
            case 7:
                shapeDrawable.setBounds(touchX - RADIUS, touchY - RADIUS - deltaDistance, touchX + RADIUS, touchY + RADIUS - deltaDistance);
                currentLoupeCenterX = touchX;
                currentLoupeCenterY = touchY - deltaDistance;
                break;
        }
        invalidate();
    }

    /**
     * Returns the width of the unscaled base bitmap, or 0 before setBitmap.
     */
    public int getShowWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getShowHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /**
     * Releases both the base bitmap and its enlarged copy.
     */
    public void recycler() {
        BitmapUtils.recycleBitmap(bitmap);
        BitmapUtils.recycleBitmap(scaleBitmap);
    }
}
