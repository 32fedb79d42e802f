/*
 * Draws green L-shaped marks at the four corners of a layout and shares that layout's bounds
 * through static fields. onSizeChanged stores the view's size. Each onDraw builds a rectangle from
 * that size, copies it into the static shear fields, then paints the corners unless the rate from
 * setCropRate exactly equals one of three values. The fields are static, so all instances share
 * them and they hold whichever view drew last.
 */
package com.melmeno.scannerpro.cardscanner.cropper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.melmeno.scannerpro.R;

public class CropBorderView extends RelativeLayout {

    private Paint paint;
    private int mWidth;
    private int mHeight;
    /**
     * Thickness in pixels of each corner arm; the arm length comes from the line_width dimension
     * resource.
     */
    private static final int CORNER_WIDTH = 6;
    /**
     * Stays 0 until setCropRate is called, and 0 matches none of the excluded rates, so corners
     * are drawn by default.
     */
    private float mCropRate;

    public CropBorderView(Context context) {
        super(context);
        init(context);
    }

    public CropBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CropBorderView(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setCropRate(float rate) {
        this.mCropRate = rate;
    }

    private void init(Context context) {
        paint = new Paint();
    }

    /**
     * Shared by all instances and rewritten on each draw; stays 0 until the first onDraw.
     */
    static public int shearX = 0;

    static public int shearY = 0;

    static public int shearWidth = 0;

    static public int shearHeight = 0;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw border
        Rect border = null;
        try {
            // Starts at the view's own origin and uses the size stored by onSizeChanged, so it
            // covers the whole view.
            border= new Rect(0, 0, mWidth, mHeight);

            shearX = border.left;

            shearY = border.top;

            // Left and top are 0, so a 400 by 250 view gives shear values of 0, 0, 400 and 250.
            shearWidth = border.right-border.left;

            shearHeight = border.bottom-border.top;

            Log.d("SSQQLL","shearX:"+shearX+"  shearY:"+shearY+"  shearWidth:"+shearWidth+"  shearHeight:"+shearHeight);
        }catch (Exception e){e.printStackTrace();return;}

        // corner markers are not drawn for these crop ratios
        if (mCropRate != 0.63529414F
                && mCropRate != 0.6345476F
                && mCropRate != 0.6360424F) {

            // The comparison above is exact float equality, so a rate that differs only in its
            // last digit still gets corners. Each corner is two overlapping rects forming an L:
            // one arm spans line_width along the edge and CORNER_WIDTH deep, the other the
            // reverse.
            paint.setColor(getResources().getColor(R.color.scan_border_green));
            //left_top
            canvas.drawRect(border.left, border.top, border.left
                    + getResources().getDimensionPixelOffset(R.dimen.line_width),
                    border.top + CORNER_WIDTH, paint);
            canvas.drawRect(border.left, border.top, border.left + CORNER_WIDTH,
                    border.top + getResources().getDimensionPixelOffset(R.dimen.line_width), paint);

            //right_top
            canvas.drawRect(border.right - getResources().getDimensionPixelOffset(R.dimen.line_width) , border.top,
                    border.right, border.top + CORNER_WIDTH, paint);
            // Right-side arms subtract from border.right, so they end exactly at the view's right
            // edge.
            canvas.drawRect(border.right - CORNER_WIDTH, border.top, border.right,
                    border.top + getResources().getDimensionPixelOffset(R.dimen.line_width), paint);

            //left_bottom
            canvas.drawRect(border.left, border.bottom - CORNER_WIDTH, border.left
                            + getResources().getDimensionPixelOffset(R.dimen.line_width),
                    border.bottom, paint);
            canvas.drawRect(border.left, border.bottom - getResources().getDimensionPixelOffset(R.dimen.line_width)
                    , border.left + CORNER_WIDTH, border.bottom, paint);

            //right_bottom
            canvas.drawRect(border.right - getResources().getDimensionPixelOffset(R.dimen.line_width),
                    border.bottom - CORNER_WIDTH, border.right, border.bottom, paint);
            canvas.drawRect(border.right - CORNER_WIDTH, border.bottom - getResources().getDimensionPixelOffset(R.dimen.line_width),
                    border.right, border.bottom, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw reads these stored values rather than querying the view's size.
        mWidth = w;
        mHeight = h;
    }
}
