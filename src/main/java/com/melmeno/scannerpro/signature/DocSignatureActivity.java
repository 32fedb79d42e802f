/*
 * Reuses the signing screen of DocSignatureToOriginalActivity but turns its result into a new
 * document. The cached signed page is cleared before the parent screen starts. On finish, a page
 * found in the cache is written as a PDF plus a JPEG. It is then put at the head of the document
 * list, made the current edit document and opened in DocPreviewActivity.
 */
package com.melmeno.scannerpro.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;

/**
 * PDF 签名：与 DocSignatureToOriginalActivity 相同的签名页面，但调用方不读取结果，
 * 所以保存后把签好的页面存为文档库中的新 PDF，并打开预览
 */
public class DocSignatureActivity extends DocSignatureToOriginalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing before super.onCreate keeps a signed page left from an earlier session from
        // being taken as this session's result in finish.
        CropCacheUtil.recycleBitmapAfterSignatured();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        // 保存签名后 CropCacheUtil 中有签好的页面；返回放弃时没有
        Bitmap signedPage = CropCacheUtil.getBitmapAfterSignatured();
        // A recycled bitmap cannot be drawn, so it is treated as no result. After saving, the
        // cached page is recycled, so a repeated finish call does not save it again.
        if (signedPage != null && !signedPage.isRecycled()) {
            saveSignedPageAsNewDoc(signedPage);
            CropCacheUtil.recycleBitmapAfterSignatured();
        }
        super.finish();
    }

    private void saveSignedPageAsNewDoc(Bitmap signedPage) {
        String fileName = FileUtils.createDocFileNameByTimestamp();
        File docFile = PdfUtils.imgTransformPdfKeepImgSize(signedPage, fileName);
        // If the PDF cannot be created, nothing is inserted or opened and only a save-failed toast
        // appears; finish still continues afterwards.
        if (docFile == null) {
            Toast.makeText(this, R.string.toast_string_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        PdfUtils.savePdfOriginalJpegToLocal(signedPage, fileName, 0);
        MyDocData docData = new MyDocData(docFile, null);
        docData.getJpgFile(); // 生成对应的jpeg
        MyDocManager.getInstance().insertDocDataToHead(docData);
        // This marks the on-disk document list for reloading, so the new file is picked up later
        // as well as being inserted in memory now.
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        MyDocManager.getInstance().setCurrentEditDoc(docData);
        startActivity(new Intent(this, DocPreviewActivity.class));
    }
}
