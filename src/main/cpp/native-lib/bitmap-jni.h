/* Pixels of an android.graphics.Bitmap through its Java methods (jnigraphics is not used):
 * ints in ARGB, row by row. Shared by native-lib and beauty-lib. */
#ifndef BITMAP_JNI_H
#define BITMAP_JNI_H

#include <jni.h>

/* copies the bitmap's pixels into a new int[]; NULL (a Java exception may be pending) on failure */
static inline jintArray bitmap_get_pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass cls;
    jintArray arr;
    if (bmp == NULL) return NULL;
    cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
    arr = (*env)->NewIntArray(env, *w * *h);
    if (arr == NULL) return NULL;
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           arr, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return arr;
}

/* writes w*h ARGB ints back into the bitmap; like AndroidBitmap_lockPixels, an immutable bitmap (e.g. one
 * decoded from a file) is written too, through Bitmap's own nativeSetPixels */
static inline void bitmap_set_pixels(JNIEnv *env, jobject bmp, jintArray arr, int w, int h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    if ((*env)->CallBooleanMethod(env, bmp, (*env)->GetMethodID(env, cls, "isMutable", "()Z"))) {
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                               arr, 0, w, 0, 0, w, h);
    } else {
        (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "nativeSetPixels", "(J[IIIIIII)V"),
                                     (*env)->GetLongField(env, bmp, (*env)->GetFieldID(env, cls, "mNativePtr", "J")),
                                     arr, 0, w, 0, 0, w, h);
    }
}

#define PX_A(p) (((unsigned int)(p) >> 24) & 0xff)
#define PX_R(p) (((p) >> 16) & 0xff)
#define PX_G(p) (((p) >> 8) & 0xff)
#define PX_B(p) ((p) & 0xff)
#define PX_ARGB(a, r, g, b) ((jint)(((unsigned int)(a) << 24) | ((unsigned int)(r) << 16) | ((unsigned int)(g) << 8) | (unsigned int)(b)))
#define PX_LUMA(p) ((77 * PX_R(p) + 150 * PX_G(p) + 29 * PX_B(p)) >> 8)

static inline int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

#endif
