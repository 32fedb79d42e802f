/*
 * Applies skin smoothing or whitening through BeautyOperater native calls and returns the bitmap
 * read back afterwards. Every call follows the same order: store the source to get a handle,
 * initialise the effect with it, apply the effect at the given level, then read the result and
 * free the handle and the effect.
 */
package com.melmeno.scannerpro.idphoto.beauty;

import android.graphics.Bitmap;

import com.scanlibrary.nativelib.BeautyOperater;

import java.nio.ByteBuffer;

/**
 * 磨皮和美白：交给 BeautyOperater 的 native 实现，返回新图片，原图不变
 */
public class BeautyFaceKit {

    /**
     * 磨皮
     * @param level 0..10
     */
    public static Bitmap startSkinSmooth(Bitmap src, float level) {
        ByteBuffer handle = BeautyOperater.jniStoreBitmapData(src);
        BeautyOperater.jniInitMagicBeautify(handle);
        BeautyOperater.jniStartSkinSmooth(level);
        return getAndFree(handle);
    }

    /**
     * 美白
     * @param level 0..1
     */
    public static Bitmap startSkinWhite(Bitmap src, float level) {
        ByteBuffer handle = BeautyOperater.jniStoreBitmapData(src);
        BeautyOperater.jniInitMagicBeautify(handle);
        BeautyOperater.jniStartWhiteSkin(level);
        return getAndFree(handle);
    }

    /**
     * Order matters: the result is fetched from the handle before the handle is freed, and only
     * then is the effect uninitialised.
     */
    private static Bitmap getAndFree(ByteBuffer handle) {
        Bitmap result = BeautyOperater.jniGetBitmapFromStoredBitmapData(handle);
        BeautyOperater.jniFreeBitmapData(handle);
        BeautyOperater.jniUnInitMagicBeautify();
        return result;
    }
}
