/*
 * Shows the pixel and print dimensions for the ID photo size chosen earlier and stored in
 * IDPhotoManager, and offers two ways to get a source photo. Taking a photo opens
 * IDPhotoCameraActivity. Picking from the gallery starts a picker with request code 1008, whose
 * result comes back through onActivityResult into handleImageFromGallery. That method decodes and
 * scales the image, stores it in IDPhotoManager and opens IDPhotoCutActivity. Both paths finish
 * this screen, so Back from the next screen does not return here.
 */
package com.melmeno.scannerpro.idphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.camera.IDPhotoConstant;
import com.melmeno.scannerpro.idphoto.util.IDPhotoManager;

/**
 * 证件照照尺寸选择界面，可以选择使用相机拍照或照片库已有照片
 */
public class IDPhotoSizeTipsActivity extends AppCompatActivity {
    private static final String TAG = "IDPhotoSizeTipsActivity";

    /**
     * Size label from IDPhotoManager, shown as the title.
     */
    private String mCurrentPhotoSizeName;
    /**
     * Size key compared with == against IDPhotoConstant values in initTips.
     */
    private float mCurrentPhotoSize;

    private TextView tv_title,tv_size_print,tv_size_pixel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_size_tips_detail);

        // Order matters: initTips needs the size read by initData and the TextViews found by
        // initView.
        initData();
        initView();
        initTips();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1008 must match the code passed to startActivityForResult in initView; only the request
        // code is compared, and a result with no Intent is caught by the null check in
        // handleImageFromGallery.
        if (requestCode == 1008) {
            handleImageFromGallery(data);
        }
    }

    /**处理相册返回的Bitmap
     * @param imageReturnedIntent   相册返回的Intent
     * */
    private void handleImageFromGallery(final Intent imageReturnedIntent) {
        // No data: return without a message and stay on this screen.
        if(imageReturnedIntent == null)
            return;
        Uri selectedImage = imageReturnedIntent.getData();
        try {
            Bitmap bm = BitmapUtils.getBitmapFromUri(IDPhotoSizeTipsActivity.this, selectedImage, true);
            // The scaled result may be the same object as bm, which the identity check below
            // relies on.
            Bitmap bitmap = BitmapUtils.scaleByIDPhotoSize(bm);

            // bm is recycled only when scaling produced a separate bitmap, so the bitmap handed to
            // the manager is never recycled here.
            if(bitmap != bm){
                BitmapUtils.recycleBitmap(bm);
            }
            // A failed decode or scale shows a toast, and the user can pick again.
            if (bitmap == null) {
                Toast.makeText(this, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            // The image goes to the next screen through the shared manager, not through Intent
            // extras.
            IDPhotoManager.getInstance().setBitmapFromGallery(bitmap);
            Intent intent = new Intent(this, IDPhotoCutActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack once cutting starts.
            finish();

        } catch (Exception e) {
            // Any exception from decoding or scaling ends with the same toast as a null result.
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void initTips() {
        tv_title.setText(mCurrentPhotoSizeName);

        // Each branch sets fixed pixel and print texts for one size; e.g. ID_PHOTO_SIZE_1 shows
        // 295 x 413 px and 25 x 35 mm. A key matching no branch leaves both views with the
        // layout's text.
        if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_1) {
            tv_size_pixel.setText("像素尺寸：295 x 413 px");
            tv_size_print.setText("对应冲印尺寸：25 x 35 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_2) {
            tv_size_pixel.setText("像素尺寸：413 x 579 px");
            tv_size_print.setText("对应冲印尺寸：35 x 49 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_3) {
            tv_size_pixel.setText("像素尺寸：649 x 992 px");
            tv_size_print.setText("对应冲印尺寸：55 x 84 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_4) {
            tv_size_pixel.setText("像素尺寸：897 x 1204 px");
            tv_size_print.setText("对应冲印尺寸：76 x 102 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_1_SMALL) {
            tv_size_pixel.setText("像素尺寸：259 x 377 px");
            tv_size_print.setText("对应冲印尺寸：22 x 32 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_2_SMALL) {
            tv_size_pixel.setText("像素尺寸：413 x 531 px");
            tv_size_print.setText("对应冲印尺寸：35 x 45 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_1_BIG) {
            tv_size_pixel.setText("像素尺寸：389 x 566 px");
            tv_size_print.setText("对应冲印尺寸：33 x 48 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_2_BIG) {
            tv_size_pixel.setText("像素尺寸：413 x 625 px");
            tv_size_print.setText("对应冲印尺寸：35 x 53 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_30_X_40) {
            tv_size_pixel.setText("像素尺寸：300 x 400 px");
            tv_size_print.setText("对应冲印尺寸：30 x 40 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_41_X_54) {
            tv_size_pixel.setText("像素尺寸：410 x 540 px");
            tv_size_print.setText("对应冲印尺寸：41 x 54 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_26_X_32) {
            tv_size_pixel.setText("像素尺寸：390 x 480 px");
            tv_size_print.setText("对应冲印尺寸：26 x 32 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_8_X_10) {
            tv_size_pixel.setText("像素尺寸：400 x 500 px");
            tv_size_print.setText("对应冲印尺寸：8mm x 10 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_15_X_19) {
            tv_size_pixel.setText("像素尺寸：300 x 380 px");
            tv_size_print.setText("对应冲印尺寸：15mm x 19 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_25_X_38) {
            tv_size_pixel.setText("像素尺寸：500 x 760 px");
            tv_size_print.setText("对应冲印尺寸：25mm x 38 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_25_X_34) {
            tv_size_pixel.setText("像素尺寸：375 x 510 px");
            tv_size_print.setText("对应冲印尺寸：25mm x 34 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_26_X_37) {
            tv_size_pixel.setText("像素尺寸：390 x 555 px");
            tv_size_print.setText("对应冲印尺寸：26 x 37 mm");

        } else if (mCurrentPhotoSize == IDPhotoConstant.ID_PHOTO_SIZE_32_X_43) {
            tv_size_pixel.setText("像素尺寸：480 x 645 px");
            tv_size_print.setText("对应冲印尺寸：32 x 43 mm");

        }
    }


    private void initData() {
        // Size key and label both come from IDPhotoManager, set before this screen opens.
        mCurrentPhotoSize = IDPhotoManager.getInstance().getCurrentIDPhotoSize();
        mCurrentPhotoSizeName = IDPhotoManager.getInstance().getCurrentIDPhotoSizeName();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_size_print = (TextView) findViewById(R.id.tv_size_print);
        tv_size_pixel = (TextView) findViewById(R.id.tv_size_pixel);

        findViewById(R.id.tv_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] mimetypes = {"image/jpg", "image/jpeg", "image/png"};

                // ACTION_PICK on the external images collection returns the chosen item's Uri in
                // the result Intent.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                startActivityForResult(photoPickerIntent, 1008);
            }
        });
        findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path finishes this screen right away, like the gallery path does
                // after a successful pick.
                Intent i = new Intent(IDPhotoSizeTipsActivity.this, IDPhotoCameraActivity.class);
                startActivity(i);
                finish();
            }
        });
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


}
