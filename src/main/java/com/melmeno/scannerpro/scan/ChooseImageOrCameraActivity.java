/*
 * Gets one image from the system gallery or from a camera app, corrects its EXIF rotation and
 * routes it according to the mode flags set in ScanConstants. The "selectContent" extra picks the
 * source: 3 and 4 launch the camera, 5 to 8 launch the picker, and 0 or a missing extra finishes
 * at once. onActivityResult loads the bitmap for request 1 (picker) or request 2 (camera, through
 * the fileUri set in createImageFile). postImagePick then either passes it to the signature
 * cropper, returns it to the caller through BitmapUtils, or keeps it in mBitmap and pushes
 * ScanFragment. onScanFinish later replaces mBitmap, which getBitmap returns, and pushes
 * ResultFragment.
 */
package com.melmeno.scannerpro.scan;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.listener.IScanner;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.scan.fragment.ResultFragment;
import com.melmeno.scannerpro.scan.fragment.ScanFragment;
import com.melmeno.scannerpro.signature.CropSignatureActivity;
import com.melmeno.scannerpro.util.CropCacheUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 选择图片或拍照
 */
public class ChooseImageOrCameraActivity extends Activity implements IScanner, ComponentCallbacks2 {

    /**
     * Set from the intent extra; only handleIntentPreference reads it.
     */
    private int preference;
    private Bitmap mBitmap;
    /**
     * File Uri of the camera output, set in createImageFile and read in the request-2 branch of
     * onActivityResult.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_scan);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycleBitmap(mBitmap);
    }

    private void init() {
        // 0 is the default from getIntExtra, so a missing or zero extra closes the screen.
        if (isIntentPreferenceSet()) {
            handleIntentPreference();
        } else {
            finish();
        }
    }

    private void handleIntentPreference() {
        preference = getIntentPreference();
        // Values other than 3 to 8 launch nothing and leave the activity open and empty.
        if (preference == 4) {
            openCamera();
        } else if (preference == 5) {
            openMediaContent();
        } else if (preference == 3) {
            openCamera();
        } else if (preference == 6) {
            openMediaContent();
        } else if (preference == 7) {
            openMediaContent();
        } else if (preference == 8) {
            openMediaContent();
        }

    }

    public void openMediaContent() {
        String[] mimeTypes = {"image/jpeg", "image/png"};
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 1);
    }

    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = createImageFile();
        file.getParentFile().mkdirs();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this.getApplicationContext(),
                            this.getApplication().getPackageName() + ".provider", file));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        startActivityForResult(intent, 2);
    }

    private File createImageFile() {
        // The cache directory is emptied first, which deletes earlier images stored there.
        FileUtils.clearListFiles(ScanConstants.PDF_AND_JPG_CACHE_PATH);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        FileUtils.checkAndCreateDirectory(ScanConstants.PDF_AND_JPG_CACHE_PATH);
        File file = new File(ScanConstants.PDF_AND_JPG_CACHE_PATH, "IMG_" + timeStamp + ".jpg");
        // The file Uri is kept even on N and later, because only its path is read back.
        fileUri = Uri.fromFile(file);
        return file;
    }

    private boolean isIntentPreferenceSet() {
        int selectedOption = getIntent().getIntExtra("selectContent", 0);
        if (selectedOption != 0) {
            return true;
        } else {
            return false;
        }
    }


    private int getIntentPreference() {
        return getIntent().getIntExtra("selectContent", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "onActivityResult" + resultCode);
        Bitmap bitmap = null;
        // Any non-OK result, such as a cancel, finishes the activity; bitmap stays null, so no
        // toast follows.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // The stream is opened only to read the orientation and is closed by
                        // try-with-resources; the bitmap is then loaded again from the same Uri.
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            BitmapUtils.degreeTakePhoto = BitmapUtils.readPictureDegree(in);
                        }
                        Log.d("PickImageFragment", "拍照后的照片角度 = " + BitmapUtils.degreeTakePhoto);
                        bitmap = BitmapUtils.getBitmapFromUri(this, data.getData(), true);
                        if (BitmapUtils.degreeTakePhoto != 0) {
                            // The shared static degreeTakePhoto is reset to 0 after rotating, so a
                            // later image does not inherit this angle.
                            bitmap = BitmapUtils.rotateBitmap(bitmap, BitmapUtils.degreeTakePhoto);
                            BitmapUtils.degreeTakePhoto = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    try {
                        BitmapUtils.degreeTakePhoto = BitmapUtils.readPicDegree(fileUri.getPath());
                        Log.d("PickImageFragment", "拍照后的照片角度 = " + BitmapUtils.degreeTakePhoto);
                        bitmap = BitmapUtils.getBitmapFromUri(this, fileUri, true);
                        if (BitmapUtils.degreeTakePhoto != 0) {
                            bitmap = BitmapUtils.rotateBitmap(bitmap, BitmapUtils.degreeTakePhoto);
                            BitmapUtils.degreeTakePhoto = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else {
            this.finish();
        }

        if (bitmap != null) {
            if (bitmap.isRecycled()) {
                Toast.makeText(ChooseImageOrCameraActivity.this,
                        getResources().getString(R.string.toast_string_image_not_exist), Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                postImagePick(bitmap);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // 图片读取失败
            Toast.makeText(ChooseImageOrCameraActivity.this,
                    getResources().getString(R.string.toast_string_image_not_exist), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    /**
     * 按当前模式分发选中的图片: 签名裁剪、证件翻译或扫描
     */
    protected void postImagePick(Bitmap bitmap) {
        // Signature mode is checked before certificate mode; openMedia in CameraTranslateActivity
        // sets these flags before launching this screen.
        if (ScanConstants.isIsMediaScanModeSignature()) {
            CropCacheUtil.setSignatureOriginCropBitmap(bitmap);
            startActivity(new Intent(this, CropSignatureActivity.class));
            finish();
        } else if (ScanConstants.isIsMediaScanModeCertificate()) {
            // Certificate mode hands the bitmap back through BitmapUtils with RESULT_OK, and
            // CameraTranslateActivity collects it under request 1001.
            BitmapUtils.setBitmapSelectedFromCertificate(bitmap);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else {
            mBitmap = bitmap;
            onBitmapSelect();
        }
    }

    public void onBitmapSelect() {
        ScanFragment fragment = new ScanFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Fragments are added over R.id.content, not replaced, with a back-stack entry each.
        fragmentTransaction.add(R.id.content, fragment);
        fragmentTransaction.addToBackStack(ScanFragment.class.toString());
        fragmentTransaction.commit();
    }

    @Override
    public void onScanFinish(Bitmap bitmap) {
        this.mBitmap = bitmap;
        ResultFragment fragment = new ResultFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content, fragment);
        fragmentTransaction.addToBackStack(ResultFragment.class.toString());
        fragmentTransaction.commit();
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * System back is ignored, so the user cannot pop the scan fragments with it.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
