/*
 * Declares static native entry points in beauty-lib that take factors, Bitmaps, ByteBuffers or YUV
 * and RGBA byte arrays; the Java class holds no state of its own.
 */
package com.scanlibrary.nativelib;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class BeautyOperater
{
    static {
        // Runs once in the static initializer, so the library is loaded before any native method
        // is first called; if it cannot be found, class initialization fails.
        System.loadLibrary("beauty-lib");
    }

    public static native void jniStartSkinSmooth(float fSkinSmoothFactor);

    public static native void jniStartWhiteSkin(float fWhiteSkinFactor);

    public static native void jniInitMagicBeautify(ByteBuffer byteBuffer);

    public static native void jniBeautifyByWhiteBlackMode(Bitmap srcBitmap, Bitmap maskBitmap, Bitmap dstBitmap);

    public static native ByteBuffer jniStoreBitmapData(Bitmap bitmap);

    public static native Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer byteBuffer);

    public static native void jniFreeBitmapData(ByteBuffer byteBuffer);

    public static native void jniUnInitMagicBeautify();

    public static native void yuv420pToRGBA(byte[] yuv, int width, int height, byte[] rgba);
}
