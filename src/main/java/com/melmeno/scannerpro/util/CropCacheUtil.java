/*
 * Holds a process-wide static cache for scan flows: bitmaps for card front and back, single page,
 * signature and re-edit, their jpeg paths, and a multi-page document. The multi-page document is
 * stored as three lists indexed by page position: page paths, paths to save, and thumbnails.
 * Adding and removing a page touch all three lists together so that an index means the same page
 * in each. The front, back, single and re-edit setters recycle the bitmap they replace, while the
 * other setters only overwrite the reference. clear() frees in-memory card bitmaps and
 * clearJpegCache() deletes files and empties the lists.
 */
package com.melmeno.scannerpro.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CropCacheUtil {
    // 多页文档：待保存的jpeg文件
    private static List<String> multiDocJpegFileListToSave = new ArrayList<>();
    // 多页文档：文档页面jpeg文件
    private static List<String> multiDocJpegFileList = new ArrayList<>();
    // 多页文档：文档页面缩略图bitmap
    private static List<Bitmap> multiDocBitmapList = new ArrayList<>();
    // 获取电子签名bitmap
    private static Bitmap bitmapSignature;
    // identity文档，正面bitmap
    private static Bitmap frontCardBitmap;
    // identity文档，背面bitmap
    private static Bitmap backCardBitmap;
    // single文档，单页bitmap
    private static Bitmap singleCardBitmap;
    // ReEdit重新编辑的bitmap
    private static Bitmap bitmapReEdit;
    // 签名完成后的bitmap
    private static Bitmap bitmapAfterSignatured;
    // 重新拍照的bitmap
    private static Bitmap bitmapReTakePhoto;
    // 签名的原始裁边Bitmap
    private static Bitmap signatureOriginCropBitmap;
    // 正面扫描文件
    private static String frontCardJpegFile;
    // 反面扫描文件
    private static String backCardJpegFile;
    // single文档 单页jpeg文件地址
    private static String singleCardJpegFile;
    // 存储当前裁剪的类型
    private static float currentCropType;

    /**
     * 清除所有cache内存数据bitmap
     */
    public static void clear() {
        // Only these four bitmaps are freed here. Signature, re-edit, after-signature, retake and
        // multi-page thumbnails are left to their own recycle methods or to clearJpegCache().
        BitmapUtils.recycleBitmap(frontCardBitmap);
        BitmapUtils.recycleBitmap(backCardBitmap);
        BitmapUtils.recycleBitmap(singleCardBitmap);
        BitmapUtils.recycleBitmap(signatureOriginCropBitmap);

        frontCardBitmap = null;
        backCardBitmap = null;
        singleCardBitmap = null;
        signatureOriginCropBitmap = null;
    }

    /**
     * 清除所有cache磁盘数据jpeg
     */
    public static void clearJpegCache() {
        // Thumbnails are recycled before the list is cleared below, so no bitmap is left allocated
        // after its reference is dropped.
        BitmapUtils.recycleBitmap(multiDocBitmapList);
        FileUtils.deleteFile(frontCardJpegFile);
        FileUtils.deleteFile(backCardJpegFile);
        FileUtils.deleteFile(singleCardJpegFile);

        // Both path lists are walked because the replace methods can leave different paths at the
        // same index in each list.
        for(String fileSave : multiDocJpegFileListToSave){
            FileUtils.deleteFile(fileSave);
        }
        for(String file : multiDocJpegFileList){
            FileUtils.deleteFile(file);
        }
        multiDocBitmapList.clear();
        multiDocJpegFileListToSave.clear();
        multiDocJpegFileList.clear();

        frontCardJpegFile = null;
        backCardJpegFile = null;
        singleCardJpegFile = null;
    }

    /**
     * 保存多页文档本地
     */
    public static void saveMultiDocPagesToLocalSDCard(String cacheFolderName) {
        // The counter gives each page its position in multiDocJpegFileList, so pages are saved in
        // document order starting at 0.
        int i = 0;
        for(String fileName : multiDocJpegFileList) {
            PdfUtils.savePdfOriginalJpegToLocal(new File(fileName), cacheFolderName, i++);
        }
    }

    /**
     * 向多文档list中添加jpeg.
     */
    public static int addJpegToMultiDocsFileLists(String filePath, Bitmap bitmapSrc) {
        // A duplicate path changes nothing, and the current page count is returned. For example,
        // with 2 pages an existing path returns 2, while a new path returns 3.
        if (multiDocJpegFileList.contains(filePath)) {
            return multiDocJpegFileList.size();
        }
        // 校验缓存的bitmap
        if (bitmapSrc == null || bitmapSrc.isRecycled()) {
            return multiDocJpegFileList.size();
        }
        // 保存文件路径
        multiDocJpegFileList.add(filePath);
        multiDocJpegFileListToSave.add(filePath);
        // 保存缩略图bitmap
        multiDocBitmapList.add(BitmapUtils.scaleBitmapBy480P(bitmapSrc));
        return multiDocJpegFileList.size();
    }

    /**
     * 替换指定位置的缩略图
     */
    public static boolean replaceOldDocBitmapList(int indexPageMove, Bitmap bitmapTemp) {
        // 校验集合
        if (multiDocBitmapList.isEmpty()) {
            return false;
        }
        // 校验bitmap
        if (bitmapTemp == null || bitmapTemp.isRecycled()) {
            return false;
        }
        // 替换
        multiDocBitmapList.set(indexPageMove, bitmapTemp);
        return true;
    }

    public static boolean replaceOldDocFileList(int indexPageMove, String filePath) {
        // 校验集合
        if (multiDocJpegFileList.isEmpty()) {
            return false;
        }
        // With 3 pages, only indexes 0, 1 and 2 pass.
        if (indexPageMove < 0 || indexPageMove >= multiDocJpegFileList.size()) {
            return false;
        }
        // 校验文件路径
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // 替换
        multiDocJpegFileList.set(indexPageMove, filePath);
        return true;
    }

    public static boolean replaceOldDocFileListToSave(int indexPageMove, String filePath) {
        // 校验集合
        if (multiDocJpegFileListToSave.isEmpty()) {
            return false;
        }
        if (indexPageMove < 0 || indexPageMove >= multiDocJpegFileListToSave.size()) {
            return false;
        }
        // 校验文件路径
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // 替换
        multiDocJpegFileListToSave.set(indexPageMove, filePath);
        return true;
    }

    public static int removedJpegFromMultiDocsFileLists(String filePath) {
        // Returns -1 when the path is not a page. Otherwise it returns the index that was removed,
        // so the caller can update its own views.
        if (!multiDocJpegFileList.contains(filePath)) {
            return -1;
        }
        // remove file
        int indexPageMove = multiDocJpegFileList.indexOf(filePath);
        // The file is deleted and the thumbnail recycled before the entries go. remove(int) drops
        // by position in all three lists, which keeps them aligned. Only this path's file is
        // deleted, even if the to-save list holds a different path at this index.
        FileUtils.deleteFile(filePath);
        BitmapUtils.recycleBitmap(multiDocBitmapList.get(indexPageMove));
        multiDocJpegFileList.remove(indexPageMove);
        multiDocJpegFileListToSave.remove(indexPageMove);
        multiDocBitmapList.remove(indexPageMove);
        return indexPageMove;
    }

    /**
     * Returns null for an empty list or an index outside 0..size-1.
     */
    public static String getJpegFromMultiDocsFileLists(int indexPageEdit) {
        // 校验集合
        if (multiDocJpegFileList.isEmpty()) {
            return null;
        }
        if (indexPageEdit < 0 || indexPageEdit >= multiDocJpegFileList.size()) {
            return null;
        }
        return multiDocJpegFileList.get(indexPageEdit);
    }

    /**
     * Returns the cached thumbnail itself, which the list still references, so recycling it would
     * break later reads.
     */
    public static Bitmap getBitmapFromMultiDocsFileLists(int indexPageEdit) {
        if (indexPageEdit < 0 || indexPageEdit >= multiDocBitmapList.size()) {
            return null;
        }
        return multiDocBitmapList.get(indexPageEdit);
    }

    public static int getMultiDocsFileListsSize() {
        return multiDocJpegFileList.size();
    }

    /**
     * Returns the live list, so changes made by the caller change the cache.
     */
    public static List<String> getMultiDocJpegFileListToSave() {
        return multiDocJpegFileListToSave;
    }

    public static void clearSignatureCache() {
        BitmapUtils.recycleBitmap(bitmapSignature);
        bitmapSignature = null;
    }

    public static Bitmap getBitmapSignature() {
        return bitmapSignature;
    }

    /**
     * The previous signature bitmap is not recycled here. clearSignatureCache() does that.
     */
    public static void setBitmapSignature(Bitmap bitmapSignature) {
        CropCacheUtil.bitmapSignature = bitmapSignature;
    }

    public static void recycleBitmapAfterSignatured() {
        BitmapUtils.recycleBitmap(bitmapAfterSignatured);
        bitmapAfterSignatured = null;
    }

    public static Bitmap getBitmapAfterSignatured() {
        return bitmapAfterSignatured;
    }

    public static void setBitmapAfterSignatured(Bitmap bitmapAfterSignatured) {
        CropCacheUtil.bitmapAfterSignatured = bitmapAfterSignatured;
    }

    public static void recycleBitmapRetakePhoto() {
        BitmapUtils.recycleBitmap(bitmapReTakePhoto);
        bitmapReTakePhoto = null;
    }

    public static Bitmap getBitmapReTakePhoto() {
        return bitmapReTakePhoto;
    }

    public static void setBitmapReTakePhoto(Bitmap bitmapReTakePhoto) {
        CropCacheUtil.bitmapReTakePhoto = bitmapReTakePhoto;
    }

    public static float getCurrentCropType() {
        return currentCropType;
    }

    public static void setCurrentCropType(float currentCropType) {
        CropCacheUtil.currentCropType = currentCropType;
    }

    public static Bitmap getFrontCardBitmap() {
        return frontCardBitmap;
    }

    public static void setFrontCardBitmap(Bitmap frontCardBitmap) {
        // The previous front bitmap is recycled first, so passing the bitmap that is already
        // cached would store a recycled bitmap.
        BitmapUtils.recycleBitmap(CropCacheUtil.frontCardBitmap);
        CropCacheUtil.frontCardBitmap = frontCardBitmap;
    }

    public static Bitmap getBackCardBitmap() {
        return backCardBitmap;
    }

    public static void setBackCardBitmap(Bitmap backCardBitmap) {
        BitmapUtils.recycleBitmap(CropCacheUtil.backCardBitmap);
        CropCacheUtil.backCardBitmap = backCardBitmap;
    }

    public static Bitmap getBitmapReEdit() {
        return bitmapReEdit;
    }

    public static void setBitmapReEdit(Bitmap bitmapReEdit) {
        BitmapUtils.recycleBitmap(CropCacheUtil.bitmapReEdit);
        CropCacheUtil.bitmapReEdit = bitmapReEdit;
    }

    public static Bitmap getSingleCardBitmap() {
        return singleCardBitmap;
    }

    public static void setSingleCardBitmap(Bitmap singleCardBitmap) {
        BitmapUtils.recycleBitmap(CropCacheUtil.singleCardBitmap);
        CropCacheUtil.singleCardBitmap = singleCardBitmap;
    }

    public static Bitmap getSignatureOriginCropBitmap() {
        return signatureOriginCropBitmap;
    }

    public static void setSignatureOriginCropBitmap(Bitmap signatureOriginCropBitmap) {
        // This setter does not recycle the previous bitmap. clear() frees it.
        CropCacheUtil.signatureOriginCropBitmap = signatureOriginCropBitmap;
    }

    public static String getFrontCardJpegFile() {
        return frontCardJpegFile;
    }

    public static void setFrontCardJpegFile(String frontCardJpegFile) {
        // Only the path is kept. clearJpegCache() deletes this file and resets the field to null.
        CropCacheUtil.frontCardJpegFile = frontCardJpegFile;
    }

    public static String getBackCardJpegFile() {
        return backCardJpegFile;
    }

    public static void setBackCardJpegFile(String backCardJpegFile) {
        CropCacheUtil.backCardJpegFile = backCardJpegFile;
    }

    public static String getSingleCardJpegFile() {
        return singleCardJpegFile;
    }

    public static void setSingleCardJpegFile(String singleCardJpegFile) {
        CropCacheUtil.singleCardJpegFile = singleCardJpegFile;
    }

    // 释放single原始单页文档缓存
    public static void recycleSingleCardBitmap() {
        // Setting the field to null after recycling makes the getter return null rather than a
        // recycled bitmap.
        BitmapUtils.recycleBitmap(singleCardBitmap);
        singleCardBitmap = null;
    }

    // 释放重新编辑的bitmap缓存
    public static void recycleReEditBitmap() {
        BitmapUtils.recycleBitmap(bitmapReEdit);
        bitmapReEdit = null;
    }

    // 释放正反面卡缓存
    public static void recycleFrontAndBackCardBitmap() {
        BitmapUtils.recycleBitmap(frontCardBitmap);
        BitmapUtils.recycleBitmap(backCardBitmap);
        frontCardBitmap = null;
        backCardBitmap = null;
    }

}
