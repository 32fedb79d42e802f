/* com.scanlibrary.nativelib.BitmapOperater: document enhancement and recolouring, in place on a Bitmap. */
#include <stdlib.h>
#include "bitmap-jni.h"

#define ENHANCE_WHITE_BORDER_VALUE 15  /* BitmapOperater.DEFAULT_ENHANCE_WHITE_BORDER_VALUE: widest white frame, % of a side */
#define WHITE_MIN_SIMILIARITY_VALUE 38 /* DEFAULT_WHITE_MIN_SIMILIARITY_VALUE: how far below white a pixel still counts as white */
#define MAX_ENHANCE_VALUE 100.0f       /* MAX_ENHANCE_VALUE: background whitening on the 0..100 scale */

/* Brightness of the paper around each pixel: the 90th percentile of the luminance in blocks of 1/16 of the
 * longer side, raised to the brightest of the 3x3 neighbour blocks (a large dark area is not paper),
 * interpolated between block centres. */
static unsigned char *paper_levels(const jint *px, int w, int h)
{
    int bs = (w > h ? w : h) / 16, nx, ny, bx, by, x, y, i, j;
    unsigned char *lv, *lv2, *out;
    if (bs < 8) bs = 8;
    nx = (w + bs - 1) / bs;
    ny = (h + bs - 1) / bs;
    lv = malloc((size_t) nx * ny);
    lv2 = malloc((size_t) nx * ny);
    out = malloc((size_t) w * h);
    if (!lv || !lv2 || !out) {
        free(lv); free(lv2); free(out);
        return NULL;
    }
    for (by = 0; by < ny; by++)
        for (bx = 0; bx < nx; bx++) {
            int hist[256] = {0}, n = 0, v, acc = 0;
            for (y = by * bs; y < h && y < (by + 1) * bs; y++)
                for (x = bx * bs; x < w && x < (bx + 1) * bs; x++, n++)
                    hist[PX_LUMA(px[y * w + x])]++;
            for (v = 255; v > 1; v--)
                if ((acc += hist[v]) * 10 >= n) break;
            lv[by * nx + bx] = (unsigned char) v;
        }
    for (by = 0; by < ny; by++)
        for (bx = 0; bx < nx; bx++) {
            int m = 1;
            for (j = by - 1; j <= by + 1; j++)
                for (i = bx - 1; i <= bx + 1; i++)
                    if (j >= 0 && j < ny && i >= 0 && i < nx && lv[j * nx + i] > m) m = lv[j * nx + i];
            lv2[by * nx + bx] = (unsigned char) m;
        }
    for (y = 0; y < h; y++) {
        float fy = (y + 0.5f) / bs - 0.5f, ty;
        int y0, y1;
        if (fy < 0) fy = 0;
        if (fy > ny - 1) fy = (float) (ny - 1);
        y0 = (int) fy; y1 = y0 + 1 < ny ? y0 + 1 : y0; ty = fy - y0;
        for (x = 0; x < w; x++) {
            float fx = (x + 0.5f) / bs - 0.5f, tx, top, bottom;
            int x0, x1;
            if (fx < 0) fx = 0;
            if (fx > nx - 1) fx = (float) (nx - 1);
            x0 = (int) fx; x1 = x0 + 1 < nx ? x0 + 1 : x0; tx = fx - x0;
            top = lv2[y0 * nx + x0] * (1 - tx) + lv2[y0 * nx + x1] * tx;
            bottom = lv2[y1 * nx + x0] * (1 - tx) + lv2[y1 * nx + x1] * tx;
            out[y * w + x] = (unsigned char) (top * (1 - ty) + bottom * ty + 0.5f);
        }
    }
    free(lv); free(lv2);
    return out;
}

/* operationBeautify(bitmap, border, background, contrast), as the beauty sliders pass it:
 * border: 0..100 (slider %), a white frame along the edges up to ENHANCE_WHITE_BORDER_VALUE % of each side;
 * background: whitening strength 0..1 (slider progress/max; values above 1 are on the 0..MAX_ENHANCE_VALUE
 * scale, so the reset value 100 is full): the paper is brightened towards white and pixels near its
 * brightness become white; contrast: factor around mid grey (1 = unchanged, 1 + progress/150 at most 2). */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BitmapOperater_operationBeautify(
        JNIEnv *env, jclass clazz, jobject bitmap, jint border, jfloat background, jfloat contrast)
{
    int w, h, x, y, bw, bh, c;
    float s = background > 1 ? background / MAX_ENHANCE_VALUE : background;
    unsigned char *paper = NULL;
    jint *px;
    jintArray arr = bitmap_get_pixels(env, bitmap, &w, &h);
    if (arr == NULL) return;
    if (s < 0) s = 0;
    if (s > 1) s = 1;
    if (border < 0) border = 0;
    if (border > 100) border = 100;
    bw = w * border * ENHANCE_WHITE_BORDER_VALUE / 10000;
    bh = h * border * ENHANCE_WHITE_BORDER_VALUE / 10000;
    px = (*env)->GetIntArrayElements(env, arr, NULL);
    if (s > 0) paper = paper_levels(px, w, h);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            jint p = px[y * w + x];
            float v[3] = {(float) PX_R(p), (float) PX_G(p), (float) PX_B(p)};
            if (x < bw || x >= w - bw || y < bh || y >= h - bh) {
                px[y * w + x] = PX_ARGB(PX_A(p), 255, 255, 255);
                continue;
            }
            for (c = 0; c < 3; c++) {
                if (paper) {
                    int bg = paper[y * w + x];
                    v[c] *= 1 + s * (255.0f / bg - 1);
                    if (PX_LUMA(p) >= bg - WHITE_MIN_SIMILIARITY_VALUE) v[c] += s * (255 - v[c]);
                }
                v[c] = (v[c] - 128) * contrast + 128;
            }
            px[y * w + x] = PX_ARGB(PX_A(p), clamp255((int) v[0]), clamp255((int) v[1]), clamp255((int) v[2]));
        }
    free(paper);
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmap_set_pixels(env, bitmap, arr, w, h);
}

/* changeBitmapColorExceptWhite(bitmap, a, r, g, b): the handwriting colour split by the callers as
 * (color & 0xff000000) >>> 24, red, green, blue; every pixel that is not
 * white (luminance under 255 - WHITE_MIN_SIMILIARITY_VALUE) becomes that colour. */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BitmapOperater_changeBitmapColorExceptWhite(
        JNIEnv *env, jclass clazz, jobject bitmap, jint a, jint r, jint g, jint b)
{
    int w, h, i;
    jint *px, color = PX_ARGB(a & 0xff, r & 0xff, g & 0xff, b & 0xff);
    jintArray arr = bitmap_get_pixels(env, bitmap, &w, &h);
    if (arr == NULL) return;
    px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (i = 0; i < w * h; i++)
        if (PX_LUMA(px[i]) < 255 - WHITE_MIN_SIMILIARITY_VALUE) px[i] = color;
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmap_set_pixels(env, bitmap, arr, w, h);
}

/* changeBitmapColorExceptAlpha(bitmap, a, r, g, b): a signature on a transparent ground takes the colour;
 * each pixel keeps its own transparency (scaled by the colour's alpha). */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BitmapOperater_changeBitmapColorExceptAlpha(
        JNIEnv *env, jclass clazz, jobject bitmap, jint a, jint r, jint g, jint b)
{
    int w, h, i;
    jint *px;
    jintArray arr = bitmap_get_pixels(env, bitmap, &w, &h);
    if (arr == NULL) return;
    px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (i = 0; i < w * h; i++)
        if (PX_A(px[i]) != 0)
            px[i] = PX_ARGB(PX_A(px[i]) * (a & 0xff) / 255, r & 0xff, g & 0xff, b & 0xff);
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmap_set_pixels(env, bitmap, arr, w, h);
}

/* removeWhiteBackgroundColor(bitmap, percent): percent 0..100; a pixel less than percent % darker than
 * the paper around it becomes transparent, ink from 10 points beyond stays opaque, a ramp between. */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BitmapOperater_removeWhiteBackgroundColor(
        JNIEnv *env, jclass clazz, jobject bitmap, jfloat percent)
{
    int w, h, i;
    unsigned char *paper;
    jint *px;
    jintArray arr = bitmap_get_pixels(env, bitmap, &w, &h);
    if (arr == NULL) return;
    px = (*env)->GetIntArrayElements(env, arr, NULL);
    paper = paper_levels(px, w, h);
    if (paper != NULL) {
        for (i = 0; i < w * h; i++) {
            float dark = (paper[i] - PX_LUMA(px[i])) * 100.0f / paper[i];
            int alpha = clamp255((int) ((dark - percent) * 25.5f));
            if (alpha > (int) PX_A(px[i])) alpha = PX_A(px[i]);
            px[i] = alpha == 0 ? 0 : PX_ARGB(alpha, PX_R(px[i]), PX_G(px[i]), PX_B(px[i]));
        }
        free(paper);
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmap_set_pixels(env, bitmap, arr, w, h);
}
