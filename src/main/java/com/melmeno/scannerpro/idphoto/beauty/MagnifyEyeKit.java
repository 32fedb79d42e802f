package com.melmeno.scannerpro.idphoto.beauty;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * 大眼：以眼睛关键点为中心，在半径内放大（level > 0）或缩小（level < 0），level 取值 -4..4，0 不变。
 * 返回同尺寸、同格式的新图片，保留透明度，原图不变
 */
public class MagnifyEyeKit {

    // level 4 samples the eye centre at 1 - 4 * 0.1 of its distance: 1.67 times as big
    private static final float STRENGTH_PER_LEVEL = 0.1f;

    public static Bitmap magnifyEye(Bitmap src, Point leftEye, Point rightEye, int radius, float leftLevel, float rightLevel) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        int[] out = in.clone();
        warp(in, out, w, h, leftEye, radius, leftLevel);
        warp(in, out, w, h, rightEye, radius, rightLevel);
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    // each pixel inside the circle takes the colour at c + (p - c) * (1 - k * (1 - d²/r²)): scaled most at the
    // centre, not at all on the circle
    private static void warp(int[] in, int[] out, int w, int h, Point c, int radius, float level) {
        if (radius <= 0 || level == 0) {
            return;
        }
        float k = level * STRENGTH_PER_LEVEL;
        float r2 = (float) radius * radius;
        for (int y = Math.max(0, c.y - radius); y <= Math.min(h - 1, c.y + radius); y++) {
            for (int x = Math.max(0, c.x - radius); x <= Math.min(w - 1, c.x + radius); x++) {
                int dx = x - c.x;
                int dy = y - c.y;
                float d2 = dx * dx + dy * dy;
                if (d2 >= r2) {
                    continue;
                }
                float f = 1 - k * (1 - d2 / r2);
                out[y * w + x] = sample(in, w, h, c.x + dx * f, c.y + dy * f);
            }
        }
    }

    // bilinear, colours weighted by their alpha so that transparent neighbours do not darken the edge
    private static int sample(int[] px, int w, int h, float fx, float fy) {
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        float ax = fx - x0;
        float ay = fy - y0;
        float a = 0, r = 0, g = 0, b = 0;
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 2; i++) {
                int x = Math.min(w - 1, Math.max(0, x0 + i));
                int y = Math.min(h - 1, Math.max(0, y0 + j));
                int color = px[y * w + x];
                float ca = (color >>> 24) * (i == 0 ? 1 - ax : ax) * (j == 0 ? 1 - ay : ay);
                a += ca;
                r += ((color >> 16) & 0xff) * ca;
                g += ((color >> 8) & 0xff) * ca;
                b += (color & 0xff) * ca;
            }
        }
        if (a <= 0) {
            return 0;
        }
        return Math.round(a) << 24 | Math.round(r / a) << 16 | Math.round(g / a) << 8 | Math.round(b / a);
    }
}
