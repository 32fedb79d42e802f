/*
 * Glide bitmap transformation that center-crops the loaded image to the requested output size and
 * then repaints it with rounded corners. transform does the crop, and roundCrop fills a same-sized
 * ARGB_8888 bitmap with a rounded rectangle textured by the cropped image. The corner radius is
 * fixed in pixels when the object is constructed.
 */
package com.scanlibrary.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class GlideRoundTransform extends BitmapTransformation {
    private float radius = 0f;

    public GlideRoundTransform(Context context, int dp) {
        // Converts dp to pixels using the system display density, e.g. 5 dp at density 3.0 gives a
        // radius of 15 px.
        this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
    }

    public GlideRoundTransform(Context context) {
        this(context, 5);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCrop(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // Reuses a pooled bitmap of the exact source size when one is available; otherwise the
        // next lines allocate a new one.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // Because the result bitmap has the same size as the source, the shader maps source pixels
        // one to one, and only the area inside the rounded rectangle is painted.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

    public String getId() {
        // The radius is rounded to an int, so radii of 15.0 and 15.4 produce the same id.
        return getClass().getName() + Math.round(radius);
    }
}
