/*
 * Draws the camera overlay for ID photos: a translucent dark mask over the whole view, with a
 * clear, white-outlined window whose aspect ratio is the photo size read from IDPhotoManager at
 * construction. onSizeChanged places the window before onDraw paints it, and getFrameRect hands
 * callers a copy of it.
 */
package com.melmeno.scannerpro.idphoto.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.util.IDPhotoManager;

/**
 * 照相界面View
 */
public class IDPhotoMaskView extends View {

    private Bitmap mBitmap;

    private static final int CORNER_VALUE = 0;  //所画的四个角的弧度值
    /**
     * Read once in init, so later size changes in IDPhotoManager are not picked up by this
     * instance.
     */
    private float mCurrentPhotoSize;

    /*背景的颜色*/
    private int maskColor = Color.argb(135, 0, 0, 0);

    /**
     * Window bounds in view pixels; they stay all zero until the first onSizeChanged call.
     */
    private Rect frame = new Rect();
    private Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public IDPhotoMaskView(Context context) {
        super(context);
        init();
    }

    public IDPhotoMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IDPhotoMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mCurrentPhotoSize = IDPhotoManager.getInstance().getCurrentIDPhotoSize();

        //使用软件层绘制，使橡皮擦的CLEAR模式生效
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //白色的笔刷，画最中间的框的颜色
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(5);

        //橡皮擦
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_bg);

        Log.d("SSQQLL", "current size = " + mCurrentPhotoSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = (int) (w * 0.8f);
        // For a 1000x1600 view and ratio 25/35, width is 800, height 1120, left 100 and top
        // (1600-1120)/2-50 = 190, so the window sits 50 pixels above centre.
        int height = (int) (width / mCurrentPhotoSize);

        int left = (w - width) / 2;
        int top = (h - height) / 2 - 50;

        frame.left = left;
        frame.top = top;
        frame.right = width + left;
        frame.bottom = height + top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = frame.left;
        int top = frame.top;

        //生成圆角矩形路径
        fillRectRound(left, top, frame.right, frame.bottom, CORNER_VALUE, CORNER_VALUE);

        //画背景色
        canvas.drawColor(maskColor);

        //画矩形头像框，并擦除框内的背景
        canvas.drawPath(path, border);
        // The eraser keeps the default fill style, so it clears the window interior and the inner
        // half of the 5-pixel border stroke.
        canvas.drawPath(path, eraser);

        //画Bitmap
        Rect rect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // The destination spans the full view width from the window top, with height width *
        // bitmapHeight / bitmapWidth so the image keeps its aspect ratio.
        Rect rect2 = new Rect(0, top, getWidth(), top + (int) (getWidth() / ((float) mBitmap.getWidth() / mBitmap.getHeight())));
        canvas.drawBitmap(mBitmap, rect, rect2, null);
    }

    private void fillRectRound(float left, float top, float right, float bottom, float xRidus, float yRadius) {
        path.reset();
        // Straight edges exclude both corner radii; with CORNER_VALUE at 0 the quadratic segments
        // have zero length, giving a plain rectangle.
        float rectWidth = right - left - xRidus * 2;
        float rectHeight = bottom - top - yRadius * 2;

        // 从左上角开始 顺时针开始
        path.moveTo(left, top + yRadius);
        path.rQuadTo(0, -yRadius, xRidus, -yRadius);//第一个点
        path.rLineTo(rectWidth, 0);
        path.rQuadTo(xRidus, 0, xRidus, yRadius); //第二个点
        path.rLineTo(0, rectHeight);
        path.rQuadTo(0, yRadius, -xRidus, yRadius); //第三个点
        path.rLineTo(-rectWidth, 0);
        path.rQuadTo(-xRidus, 0, -xRidus, -yRadius);//第四个点
        path.rLineTo(0, -rectHeight);

        path.close();
    }


    public Rect getFrameRect() {
        // Returns a copy so callers cannot change the window that onDraw uses.
        return new Rect(frame);
    }

}
