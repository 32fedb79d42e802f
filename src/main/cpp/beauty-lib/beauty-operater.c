/* com.scanlibrary.nativelib.BeautyOperater: the colour "enhanced document" filter, and the ID photo's skin
 * smoothing and whitening on a bitmap stored in native memory (a direct ByteBuffer is its handle):
 * store -> init -> smooth and/or white -> get a new Bitmap -> free -> uninit. */
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <stdint.h>
#include "../native-lib/bitmap-jni.h"

typedef struct {
    int w, h;
    jint px[];
} Stored;

static Stored *g_img;          /* the stored bitmap being beautified */
static jint *g_orig;           /* its pixels at init: smoothing always starts from them */
static unsigned char *g_skin;  /* skin weight 0..255 of each pixel */

/* jniBeautifyByWhiteBlackMode(src, mask, dst): dst is white where the adaptive-threshold mask is white,
 * src's colour elsewhere. */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniBeautifyByWhiteBlackMode(
        JNIEnv *env, jclass clazz, jobject src, jobject mask, jobject dst)
{
    int w, h, mw, mh, x, y;
    jint *s, *m;
    jintArray sa = bitmap_get_pixels(env, src, &w, &h), ma;
    if (sa == NULL) return;
    ma = bitmap_get_pixels(env, mask, &mw, &mh);
    if (ma == NULL) return;
    s = (*env)->GetIntArrayElements(env, sa, NULL);
    m = (*env)->GetIntArrayElements(env, ma, NULL);
    for (y = 0; y < h && y < mh; y++)
        for (x = 0; x < w && x < mw; x++)
            if (PX_LUMA(m[y * mw + x]) >= 128) s[y * w + x] = PX_ARGB(PX_A(s[y * w + x]), 255, 255, 255);
    (*env)->ReleaseIntArrayElements(env, ma, m, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, sa, s, 0);
    bitmap_set_pixels(env, dst, sa, w, h);
}

JNIEXPORT jobject JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniStoreBitmapData(
        JNIEnv *env, jclass clazz, jobject bitmap)
{
    int w, h;
    Stored *st;
    jintArray arr = bitmap_get_pixels(env, bitmap, &w, &h);
    if (arr == NULL) return NULL;
    st = malloc(sizeof(Stored) + (size_t) w * h * sizeof(jint));
    if (st == NULL) return NULL;
    st->w = w;
    st->h = h;
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, st->px);
    return (*env)->NewDirectByteBuffer(env, st, (jlong) (sizeof(Stored) + (size_t) w * h * sizeof(jint)));
}

/* a new ARGB_8888 Bitmap with the stored pixels */
JNIEXPORT jobject JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniGetBitmapFromStoredBitmapData(
        JNIEnv *env, jclass clazz, jobject handle)
{
    Stored *st = handle ? (*env)->GetDirectBufferAddress(env, handle) : NULL;
    jclass bc, cc;
    jobject config, bmp;
    jintArray arr;
    if (st == NULL) return NULL;
    bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    config = (*env)->GetStaticObjectField(env, cc,
            (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    bmp = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), st->w, st->h, config);
    if (bmp == NULL || (*env)->ExceptionCheck(env)) return NULL;
    arr = (*env)->NewIntArray(env, st->w * st->h);
    if (arr == NULL) return NULL;
    (*env)->SetIntArrayRegion(env, arr, 0, st->w * st->h, st->px);
    bitmap_set_pixels(env, bmp, arr, st->w, st->h);
    return bmp;
}

JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniUnInitMagicBeautify(JNIEnv *env, jclass clazz)
{
    free(g_orig);
    free(g_skin);
    g_orig = NULL;
    g_skin = NULL;
    g_img = NULL;
}

JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniFreeBitmapData(
        JNIEnv *env, jclass clazz, jobject handle)
{
    Stored *st = handle ? (*env)->GetDirectBufferAddress(env, handle) : NULL;
    if (st != NULL && st == g_img) Java_com_scanlibrary_nativelib_BeautyOperater_jniUnInitMagicBeautify(env, clazz);
    free(st);
}

/* the stored bitmap becomes the one to beautify; skin weight from YCbCr (Cb 77..127, Cr 133..173,
 * fading out over 10 levels outside), none on transparent pixels */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniInitMagicBeautify(
        JNIEnv *env, jclass clazz, jobject handle)
{
    Stored *st = handle ? (*env)->GetDirectBufferAddress(env, handle) : NULL;
    int i, n;
    Java_com_scanlibrary_nativelib_BeautyOperater_jniUnInitMagicBeautify(env, clazz);
    if (st == NULL) return;
    n = st->w * st->h;
    g_orig = malloc((size_t) n * sizeof(jint));
    g_skin = malloc((size_t) n);
    if (!g_orig || !g_skin) {
        Java_com_scanlibrary_nativelib_BeautyOperater_jniUnInitMagicBeautify(env, clazz);
        return;
    }
    memcpy(g_orig, st->px, (size_t) n * sizeof(jint));
    for (i = 0; i < n; i++) {
        jint p = st->px[i];
        int r = PX_R(p), g = PX_G(p), b = PX_B(p), d = 0;
        int cb = 128 + (-43 * r - 85 * g + 128 * b) / 256, cr = 128 + (128 * r - 107 * g - 21 * b) / 256;
        if (77 - cb > d) d = 77 - cb;
        if (cb - 127 > d) d = cb - 127;
        if (133 - cr > d) d = 133 - cr;
        if (cr - 173 > d) d = cr - 173;
        g_skin[i] = PX_A(p) == 0 ? 0 : (unsigned char) clamp255(255 - d * 26);
    }
    g_img = st;
}

/* smoothing 0..10: local mean and variance over a window of 1/100 of the longer side; a pixel moves
 * towards its mean by k/(variance+k), k = (6*factor)^2, so flat skin is smoothed and edges stay;
 * weighted by the skin weight. Starts from the pixels at init each time. */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniStartSkinSmooth(
        JNIEnv *env, jclass clazz, jfloat factor)
{
    int w, h, r, x, y, c, W;
    float k = 36.0f * factor * factor;
    uint32_t *sum;
    uint64_t *sq;
    if (g_img == NULL) return;
    w = g_img->w; h = g_img->h; W = w + 1;
    memcpy(g_img->px, g_orig, (size_t) w * h * sizeof(jint));
    if (factor <= 0) return;
    r = (w > h ? w : h) / 100;
    if (r < 2) r = 2;
    sum = calloc((size_t) W * (h + 1), sizeof(uint32_t));
    sq = calloc((size_t) W * (h + 1), sizeof(uint64_t));
    if (sum && sq)
        for (c = 0; c < 3; c++) {
            int shift = 16 - 8 * c;
            for (y = 0; y < h; y++) {
                uint32_t rs = 0;
                uint64_t rq = 0;
                for (x = 0; x < w; x++) {
                    uint32_t v = (uint32_t) (g_orig[y * w + x] >> shift) & 0xff;
                    rs += v;
                    rq += v * v;
                    sum[(y + 1) * W + x + 1] = sum[y * W + x + 1] + rs;
                    sq[(y + 1) * W + x + 1] = sq[y * W + x + 1] + rq;
                }
            }
            for (y = 0; y < h; y++) {
                int y0 = y - r < 0 ? 0 : y - r, y1 = y + r + 1 > h ? h : y + r + 1;
                for (x = 0; x < w; x++) {
                    int x0 = x - r < 0 ? 0 : x - r, x1 = x + r + 1 > w ? w : x + r + 1, i = y * w + x;
                    float n = (float) ((y1 - y0) * (x1 - x0));
                    float m = (sum[y1 * W + x1] - sum[y0 * W + x1] - sum[y1 * W + x0] + sum[y0 * W + x0]) / n;
                    float var = (float) (sq[y1 * W + x1] - sq[y0 * W + x1] - sq[y1 * W + x0] + sq[y0 * W + x0]) / n - m * m;
                    float v = (float) ((g_orig[i] >> shift) & 0xff), out;
                    if (var < 0) var = 0;
                    out = m + var / (var + k) * (v - m);
                    out = v + (out - v) * g_skin[i] / 255.0f;
                    g_img->px[i] = (jint) (((uint32_t) g_img->px[i] & ~(0xffu << shift))
                                           | ((uint32_t) clamp255((int) (out + 0.5f)) << shift));
                }
            }
        }
    free(sum);
    free(sq);
}

/* whitening 0..1: a log curve log(1 + v*(beta-1)) / log(beta), beta = 1 + 5*factor, on the current
 * pixels, weighted by the skin weight */
JNIEXPORT void JNICALL Java_com_scanlibrary_nativelib_BeautyOperater_jniStartWhiteSkin(
        JNIEnv *env, jclass clazz, jfloat factor)
{
    int lut[256], i, c, n;
    double beta = 1 + 5.0 * factor;
    if (g_img == NULL || factor <= 0) return;
    for (i = 0; i < 256; i++) lut[i] = clamp255((int) (255 * log(i / 255.0 * (beta - 1) + 1) / log(beta) + 0.5));
    n = g_img->w * g_img->h;
    for (i = 0; i < n; i++) {
        jint p = g_img->px[i];
        int v[3] = {PX_R(p), PX_G(p), PX_B(p)};
        for (c = 0; c < 3; c++) v[c] += (lut[v[c]] - v[c]) * g_skin[i] / 255;
        g_img->px[i] = PX_ARGB(PX_A(p), v[0], v[1], v[2]);
    }
}
