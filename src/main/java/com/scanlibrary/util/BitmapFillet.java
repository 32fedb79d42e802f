/*
 * Returns a copy of a bitmap with chosen corners rounded. The whole image is first drawn as a
 * rounded rectangle through a bitmap shader. Then each corner whose flag is not set is painted
 * back as a roundPx square from the same shader, which makes it sharp again.
 */
package com.scanlibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 图片圆角
 */
public class BitmapFillet {

    /**
     * These are bit flags combined with OR. For example, 1 | 8 = 9 rounds only the top-left and
     * bottom-right corners.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    public static final int CORNER_BOTTOM_LEFT = 4;
    public static final int CORNER_BOTTOM_RIGHT = 8;

    public static Bitmap fillet(Bitmap bitmap, int roundPx, int corners) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // ARGB_8888 keeps alpha, so the area cut off at the corners stays transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), roundPx, roundPx, paint);
        //不需要圆角的角补成直角
        if ((corners & CORNER_TOP_LEFT) == 0) {
            canvas.drawRect(0, 0, roundPx, roundPx, paint);
        }
        if ((corners & CORNER_TOP_RIGHT) == 0) {
            canvas.drawRect(width - roundPx, 0, width, roundPx, paint);
        }
        if ((corners & CORNER_BOTTOM_LEFT) == 0) {
            canvas.drawRect(0, height - roundPx, roundPx, height, paint);
        }
        if ((corners & CORNER_BOTTOM_RIGHT) == 0) {
            canvas.drawRect(width - roundPx, height - roundPx, width, height, paint);
        }
        return output;
    }
}
