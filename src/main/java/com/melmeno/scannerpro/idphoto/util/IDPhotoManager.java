/*
 * Holds shared ID photo state behind one eagerly created instance: the bitmap to be saved, a
 * bitmap picked from the gallery, and the chosen photo size with its display name. The two bitmaps
 * sit in public static fields, so they can be read or replaced directly as well as through these
 * methods.
 */
package com.melmeno.scannerpro.idphoto.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.idphoto.camera.IDPhotoConstant;

public class IDPhotoManager {
    private static IDPhotoManager mInstance = new IDPhotoManager();
    public static Bitmap mBitmapToSaveIDPhoto;
    public static Bitmap mBitmapFromGallery;//从相册选择的图片
    public static int[] BG_IMAGES = {Color.RED, Color.BLUE, Color.WHITE};
    /**
     * Size and name are set separately and nothing keeps them matching, so callers set both
     * together.
     */
    private float mCurrentIDPhotoSize = IDPhotoConstant.ID_PHOTO_SIZE_1;
    private String mCurrentIDPhotoSizeName = "一寸照";

    public Bitmap getBitmapToSaveIDPhoto() {
        return mBitmapToSaveIDPhoto;
    }

    public void setBitmapToSaveIDPhoto(Bitmap bitmapToSaveIDPhoto) {
        mBitmapToSaveIDPhoto = bitmapToSaveIDPhoto;
    }

    /**
     * Nulling after recycling makes the getter return null instead of a recycled bitmap.
     */
    public void recycleBitmapToSaveIDPhoto() {
        BitmapUtils.recycleBitmap(mBitmapToSaveIDPhoto);
        mBitmapToSaveIDPhoto = null;
    }

    public Bitmap getBitmapFromGallery() {
        return mBitmapFromGallery;
    }

    public void recycleBitmapFromGallery() {
        BitmapUtils.recycleBitmap(mBitmapFromGallery);
        mBitmapFromGallery = null;
    }

    public void setBitmapFromGallery(Bitmap bitmapFromGallery) {
        // The previous gallery bitmap is recycled before replacement, so callers must stop using
        // it.
        BitmapUtils.recycleBitmap(mBitmapFromGallery);
        mBitmapFromGallery = bitmapFromGallery;
    }

    public static IDPhotoManager getInstance(){
        return mInstance;
    }

    private IDPhotoManager(){

    }

    public void setCurrentIDPhotoSize(float currentIDPhotoSize) {
        mCurrentIDPhotoSize = currentIDPhotoSize;
    }

    public float getCurrentIDPhotoSize() {
        return mCurrentIDPhotoSize;
    }

    public void setCurrentIDPhotoSizeName(String currentIDPhotoSizeName) {
        mCurrentIDPhotoSizeName = currentIDPhotoSizeName;
    }

    public String getCurrentIDPhotoSizeName() {
        return mCurrentIDPhotoSizeName;
    }
}
