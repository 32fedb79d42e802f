/*
 * Shows the ID photo already prepared in the IDPhotoManager singleton and lets the user share it
 * as a temporary JPEG, save it to the gallery, or rename the output first. onCreate reads the size
 * key, a default name and the bitmap from the manager in initData, then binds them in initView and
 * wires the buttons. Both export buttons read fileName when clicked, so a rename from the dialog
 * applies to the next export. onDestroy asks the manager to recycle the shared bitmap, which ends
 * this screen's use of bitmapShow.
 */
package com.melmeno.scannerpro.idphoto;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.idphoto.camera.IDPhotoConstant;
import com.melmeno.scannerpro.idphoto.util.IDPhotoManager;
import com.melmeno.scannerpro.util.MyDocManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 证件照导出预览界面：导出文件、保存到分享到指定应用等
 */
public class IDPhotoExportActivity extends AppCompatActivity {

    public static final boolean NEED_RE_SIZE_ID_PHOTO = false;     //该参数用来控制导出的证件照图片是否需要做像素处理

    /**
     * Size key from IDPhotoManager, matched with == against IDPhotoConstant values to pick a
     * target pixel width.
     */
    private float mCurrentPhotoSize;
    /**
     * Output name without extension; starts as size name plus timestamp and is replaced on rename.
     */
    private String fileName;
    private ImageView preview;
    private TextView tv_file_name;
    /**
     * Last temporary JPEG written for sharing; replaced on each export click.
     */
    private File fileJpeg;
    /**
     * Bitmap owned by IDPhotoManager; shown and exported as it is, and recycled through the
     * manager in onDestroy.
     */
    private Bitmap bitmapShow;

    private FileNameEditDialog mFileNameEditDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_id_photo);

        // initData must run first because initView reads bitmapShow and fileName.
        initData();
        initView();
        initListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The manager frees the bitmap that bitmapShow points to, so nothing here may draw or
        // export it afterwards.
        IDPhotoManager.getInstance().recycleBitmapToSaveIDPhoto();
    }

    private void initListener() {

        findViewById(R.id.tv_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JPEG is rewritten on every click so the shared file carries the current name
                // and image.
                saveToCacheFile(fileName);
                MyDocManager.getInstance().shareJpg(IDPhotoExportActivity.this,fileJpeg);
            }
        });
        findViewById(R.id.tv_save_to_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes bitmapShow under the current fileName; the boolean result only chooses
                // which toast to show.
                boolean saveFlag = JPGUtil.saveToGallery(IDPhotoExportActivity.this,bitmapShow,fileName);
                if (saveFlag) {
                    Toast.makeText(IDPhotoExportActivity.this, getResources().getString(R.string.toast_string_save_success_idphoto), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(IDPhotoExportActivity.this, getResources().getString(R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ll_edit_file_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileNameEditDialog();
            }
        });
    }

    private void initView() {
        preview = (ImageView) findViewById(R.id.previewImage);
        tv_file_name = (TextView) findViewById(R.id.tv_file_name);
        preview.setImageBitmap(bitmapShow);
        tv_file_name.setText(fileName);
    }

    private void initData() {
        mCurrentPhotoSize = IDPhotoManager.getInstance().getCurrentIDPhotoSize();
        // Pattern gives two-digit year, month and day, a dash, then hour_minute_second joined by
        // underscores, so names made in different seconds differ.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HH_mm_ss");
        fileName = IDPhotoManager.getInstance().getCurrentIDPhotoSizeName() + "_" + sdf.format(new Date());
        bitmapShow = IDPhotoManager.getInstance().getBitmapToSaveIDPhoto();

        // Assumes the manager returned a non-null bitmap; logs its size before any pixel
        // processing.
        Log.d("DEBUG", "IDPhotoExportActivity 分辨率处理前的证件照尺寸为："+bitmapShow.getWidth()+" * "+bitmapShow.getHeight());
    }

    private void saveToCacheFile(String fileName) {
        // Removes the previous temporary file before creating the next, so repeated exports leave
        // one file.
        FileUtils.deleteFile(fileJpeg);
        fileJpeg = JPGUtil.imgTransformJpgTemp(bitmapShow, fileName);
    }

    /**
     * 按当前证件照宽高比将图片缩放到对应的像素宽度
     */
    private Bitmap reSizeBitmap(Bitmap bitmapOription) {
        // Scales both axes by the same factor, so the output gets the target width and keeps the
        // source aspect ratio.
        Matrix matrix = new Matrix();
        float scaleValue = 1;
        int width = 0;

        width = bitmapOription.getWidth();
        // Each branch sets scale = target width / current width; e.g. for ID_PHOTO_SIZE_1 a 1000
        // px wide source gives 295 / 1000 = 0.295, so 1000 x 1400 becomes 295 x 413.
        if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_1) {
            scaleValue = 295f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_2) {
            scaleValue = 413f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_3) {
            scaleValue = 649f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_4) {
            scaleValue = 897f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_1_SMALL) {
            scaleValue = 259f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_2_SMALL) {
            scaleValue = 413f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_1_BIG) {
            scaleValue = 389f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_2_BIG) {
            scaleValue = 413f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_30_X_40) {
            scaleValue = 300f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_41_X_54) {
            scaleValue = 410f / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_26_X_32) {
            scaleValue = 390F / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_8_X_10) {
            scaleValue = 400F / width;

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_15_X_19) {
            scaleValue = 300f / width;
        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_25_X_38) {
            scaleValue = 500f / width;
        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_25_X_34) {
            scaleValue = 375f / width;
        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_26_X_37) {
            scaleValue = 390f / width;
        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_32_X_43) {
            scaleValue = 480f / width;
        } else {
            // An unmatched size key keeps a factor of 1, leaving the dimensions unchanged.
            scaleValue = 1f;
        }

        matrix.postScale(scaleValue, scaleValue);
        // filter=false turns off bilinear filtering while scaling; the source bitmap is not
        // recycled here.
        bitmapOription = Bitmap.createBitmap(bitmapOription, 0, 0, bitmapOription.getWidth(), bitmapOription.getHeight(), matrix, false);
        return bitmapOription;
    }

    private void showFileNameEditDialog() {
        // The dialog is built once and reused, so its listener is attached only on first use.
        if (mFileNameEditDialog == null){
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String fileName) {
                    // Updates the shared name and its label; a file already written keeps its old
                    // name until the next export.
                    IDPhotoExportActivity.this.fileName = fileName;
                    tv_file_name.setText(fileName);
                    Toast.makeText(IDPhotoExportActivity.this, getResources().getString(R.string.dialog_string_rename_success), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mFileNameEditDialog.show();
        // The keyboard is requested after show() so the name can be typed at once.
        mFileNameEditDialog.showSoftKeyboard();
    }

}
