/*
 * Lets the user place a chosen signature image over a document bitmap and bake it into a new
 * full-resolution bitmap. The document bitmap comes from CropCacheUtil when the views are set up.
 * Signatures are files listed by the shared MySignatureManager singleton and shown in a horizontal
 * list; the one picked is decoded into signBitmap and handed to SingleTouchView, where the user
 * drags, scales and rotates it. Color swatches recolor signBitmap in place on a worker thread.
 * Saving maps the view's on-screen geometry back to document pixels, draws both bitmaps onto a new
 * canvas, stores the result in CropCacheUtil and finishes with RESULT_OK, while leaving by back
 * goes through a discard confirmation.
 */
package com.melmeno.scannerpro.signature;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.nativelib.BitmapOperater;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.View.SingleTouchView;
import com.melmeno.scannerpro.dialog.SignatureSelectDialog;
import com.melmeno.scannerpro.scan.CameraActivity;
import com.melmeno.scannerpro.scan.ChooseImageOrCameraActivity;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MySignatureManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;

public class DocSignatureToOriginalActivity extends Activity {
    private View tv_tips_signature, ll_signature_color;
    /**
     * docBitmap is the full-size document, used both for the preview and as the base of the saved
     * image; signBitmap is the decoded current signature, replaced on each selection and recolored
     * in place.
     */
    private Bitmap docBitmap, signBitmap;
    private SingleTouchView singleTouchView;
    private ScannerLoadingView loadingView;
    private ImageView docPreview;
    private MtgUIDialog mDialog, permissionDialog;
    private NormalAdapter adapter;
    private RecyclerView recyclerView;
    private File signatureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_signature_to_original);
        intView();
        initListener();
        loadSignature();
        // Order matters: views must be bound before loadSignature and initListener touch
        // singleTouchView and the tips view, and the check runs last so the activity closes with a
        // toast when the crop cache held no document bitmap.
        checkDocBitmap();
    }

    private void checkDocBitmap() {
        if (docBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.toast_string_please_select_right_pdf), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void loadSignature() {
        // Refreshes the singleton's file list first so the adapter and the default selection see
        // current files; the first entry becomes the initial signature, and with no files the
        // touch view is hidden and the tips stay visible.
        MySignatureManager.getInstance().updateAllDataList();
        if (!MySignatureManager.getInstance().getSignatureFiles().isEmpty()) {
            updateSignature(MySignatureManager.getInstance().getSignatureFiles().get(0));
            tv_tips_signature.setVisibility(View.GONE);
        } else {
            singleTouchView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The new-signature flag lives on the shared singleton and is cleared before use so the
        // same signature is not applied twice; the new file is taken as index 0, so the list must
        // be non-empty whenever the flag is set.
        if (MySignatureManager.getInstance().isHasNewSignature()) {
            MySignatureManager.getInstance().setHasNewSignature(false);
            updateSignature(MySignatureManager.getInstance().getSignatureFiles().get(0));
            adapter.notifyDataSetChanged();
            tv_tips_signature.setVisibility(View.GONE);
        }
    }

    public void updateSignature(File file) {
        if (file == null) return;
        signatureFile = file;
        // The previous bitmap is recycled before decoding the replacement, so only one signature
        // bitmap is held at a time.
        BitmapUtils.recycleBitmap(signBitmap);
        signBitmap = BitmapFactory.decodeFile(signatureFile.getAbsolutePath());
        singleTouchView.setVisibility(View.VISIBLE);
        singleTouchView.setImageBitamp(signBitmap);
        // Scale is 400 divided by the bitmap width, so an 800 px wide signature starts at 0.5 and
        // a 200 px one at 2.0, giving every signature the same starting width in the touch view's
        // terms.
        singleTouchView.setImageScale((float) 400 / signBitmap.getWidth());
    }

    private void intView() {
        tv_tips_signature = findViewById(R.id.tv_tips_signature);
        ll_signature_color = findViewById(R.id.ll_signature_color);
        loadingView = findViewById(R.id.loadingView);
        docPreview = findViewById(R.id.img_doc_preview);
        // If the cache returns null here, checkDocBitmap later finishes the activity.
        docBitmap = CropCacheUtil.getBitmapSignature();
        docPreview.setImageBitmap(docBitmap);


        singleTouchView = findViewById(R.id.stv_xueyou);

        //rv
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Horizontal strip of saved signatures; item taps route back to updateSignature.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        adapter = new NormalAdapter();
        recyclerView = findViewById(R.id.recyclerViewSignature);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void updateSignatureColor(final int color) {
        // With no signature loaded there is nothing to recolor. The native call rewrites
        // signBitmap's pixels off the UI thread while the loading view is shown, then the same
        // bitmap object is pushed back into the touch view on the UI thread so it redraws.
        if (signBitmap == null) return;
        loadingView.show(R.string.loading_handle_width);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The unsigned shift is needed for alpha: an opaque color has its top bit set, so
                // a signed shift would give -1. For 0xFF336699 this yields alpha 255, red 51,
                // green 102, blue 153.
                int alpha = (color & 0xff000000) >>> 24;
                int red = (color & 0x00ff0000) >> 16;
                int green = (color & 0x0000ff00) >> 8;
                int blue = (color & 0x000000ff);
                BitmapOperater.changeBitmapColorExceptAlpha(signBitmap, alpha, red, green, blue);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        singleTouchView.setImageBitamp(signBitmap);
                    }
                });
            }
        }).start();
    }

    private void initListener() {
        // Each of the twelve swatches passes its own color resource to updateSignatureColor; the
        // handlers differ only in that color.
        findViewById(R.id.signature_color_001).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature001));
            }
        });
        findViewById(R.id.signature_color_002).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature002));
            }
        });
        findViewById(R.id.signature_color_003).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature003));
            }
        });
        findViewById(R.id.signature_color_004).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature004));
            }
        });
        findViewById(R.id.signature_color_005).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature005));
            }
        });
        findViewById(R.id.signature_color_006).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature006));
            }
        });
        findViewById(R.id.signature_color_007).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature007));
            }
        });
        findViewById(R.id.signature_color_008).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature008));
            }
        });
        findViewById(R.id.signature_color_009).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature009));
            }
        });
        findViewById(R.id.signature_color_010).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature010));
            }
        });
        findViewById(R.id.signature_color_011).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature011));
            }
        });
        findViewById(R.id.signature_color_012).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSignatureColor(getResources().getColor(R.color.colorSignature012));
            }
        });
        // Tapping the main content hides the color palette; touching the signature shows it again
        // through onActionDown.
        findViewById(R.id.ll_main_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_signature_color.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackDialog();
            }
        });

        singleTouchView.setOnDeleteListener(new SingleTouchView.OnDeleteListener() {
            @Override
            public void onDelete() {
                // Deleting only hides the touch view; the save handler treats a hidden view as
                // having no signature and does nothing.
                singleTouchView.setVisibility(View.GONE);
                ll_signature_color.setVisibility(View.GONE);
            }

            @Override
            public void onActionDown() {
                ll_signature_color.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Save is ignored when no signature is loaded or the placed signature was deleted.
                if (signBitmap == null || singleTouchView.getVisibility() == View.GONE)
                    return;
                // Touch view refreshing is switched off for the whole save and switched back on
                // just before the result is returned.
                singleTouchView.setEnableRefreshUI(false);
                loadingView.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The composition reads view sizes and positions, so it runs
                                // inside runOnUiThread; once the result is in CropCacheUtil, the
                                // activity reports RESULT_OK with an empty intent and closes.
                                saveSignatureToImage(docBitmap, signBitmap);
                                runOnUiThread(new Runnable() {   // 主线程[保存完毕] 界面跳转和状态
                                    @Override
                                    public void run() {
                                        loadingView.hide();
                                        singleTouchView.setEnableRefreshUI(true);
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    }
                                });

                            }
                        });

                    }
                }).start();

            }
        });

        findViewById(R.id.btn_add_signature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseSignatureDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press shares the confirmation dialog used by the back button instead of closing
        // directly.
        showBackDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the preview's, document's and signature's bitmaps and clears the signature crop
        // cache; the singleton flag is reset so a pending new-signature notice does not carry over
        // into the next instance.
        BitmapUtils.recycleBitmap(docPreview);
        BitmapUtils.recycleBitmap(docBitmap);
        BitmapUtils.recycleBitmap(signBitmap);

        CropCacheUtil.clearSignatureCache();

        MySignatureManager.getInstance().setHasNewSignature(false);

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        if (singleTouchView != null) {
            singleTouchView.recycle();
        }
    }

    /**
     * Camera and media choices go through startScan with the codes described there; handwriting
     * opens SignaturePadActivity, and a signature added there is applied in onResume only when the
     * singleton's new-signature flag is set.
     */
    private void showChooseSignatureDialog() {
        SignatureSelectDialog dialog = new SignatureSelectDialog(this);
        dialog.setBtnClickLstener(new SignatureSelectDialog.OnClickListener() {
            @Override
            public void onSelectCameraSignature() {
                startScan(14);
            }

            @Override
            public void onSelectMediaSignature() {
                startScan(7);
            }

            @Override
            public void onSelectHandwriteSignature() {
                startActivity(new Intent(DocSignatureToOriginalActivity.this, SignaturePadActivity.class));
            }
        });
        dialog.show();
    }

    // selectContent: 7 = signature from media, 14 = signature from camera
    private void startScan(int selectContent) {
        // Each source checks its own permission first; if it is missing, an explanatory dialog is
        // shown and nothing is launched.
        if (selectContent == 7) {
            if (!PermissionUtil.checkMediaPermission(DocSignatureToOriginalActivity.this)) {
                showPermissionApplyDialog(getResources().getString(R.string.dialog_permission_title),
                        getResources().getString(R.string.dialog_permission_media_content),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        } else {
            if (!PermissionUtil.checkCameraPermission(DocSignatureToOriginalActivity.this)) {
                showPermissionApplyDialog(getResources().getString(R.string.dialog_permission_title),
                        getResources().getString(R.string.dialog_permission_camera_content),
                        Manifest.permission.CAMERA);
                return;
            }
        }
        if (selectContent == 7) {
            // Only the signature media mode ends up true, since selectContent is 7 and the other
            // flags compare against 3, 6 and 8; setting all four clears any mode left on from an
            // earlier scan.
            ScanConstants.setCameraScanModeOCR(selectContent == 3);
            ScanConstants.setIsMediaScanModeOCR(selectContent == 6);
            ScanConstants.setIsMediaScanModeSignature(selectContent == 7);
            ScanConstants.setIsMediaScanModeCertificate(selectContent == 8);
            Intent intent = new Intent(DocSignatureToOriginalActivity.this, ChooseImageOrCameraActivity.class);
            intent.putExtra("selectContent", selectContent);
            startActivityForResult(intent, 99);
        } else if (selectContent == 14) {
            // The camera path starts without requesting a result, unlike the media path, which
            // uses request code 99.
            Intent intent = new Intent(DocSignatureToOriginalActivity.this, CameraActivity.class);
            intent.putExtra("selectContent", selectContent);
            startActivity(intent);
        }
    }

    /**
     * Maps the touch view's on-screen placement onto the full-size document. Example: a 2000 px
     * wide document shown 1000 px wide gives s1 = 2; a signature shown 200 px wide from an 800 px
     * bitmap gives s_p = 200 × 2 / 800 = 0.5. The same s1 scales both the x and y values.
     */
    private void saveSignatureToImage(Bitmap docBitmap, Bitmap signBitmap) {
        // 原图宽 与 预览图(docPreview)宽 的比例
        float s1 = 1f * docBitmap.getWidth() / docPreview.getWidth();

        // w and h are the signature's displayed size; touchW and touchH are the touch view's
        // drawable size, used below for the rotation pivot and the translation.
        int w = singleTouchView.getImageShowWidth();
        int h = singleTouchView.getImageShowHeight();

        int touchW = singleTouchView.getmDrawableWidth();
        int touchH = singleTouchView.getmDrawableHeight();

        // 需要画的signBitmap和图片比例  singTemp和图片比例
        float s_p = 1f * w * s1 / signBitmap.getWidth();
        // signBitmap的旋转角度
        float deg = singleTouchView.getImageDegree();
        // 用translate会有偏移  需要还原偏移
        float offsetX = singleTouchView.getOffsetX();
        float offsetY = singleTouchView.getOffsetY();

        Bitmap bitmapAfterSign = Bitmap.createBitmap(docBitmap.getWidth(),
                docBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // 生成bitmapAfterSign
        Canvas mCanvas = new Canvas(bitmapAfterSign);
        Paint mPaint = new Paint();
        Matrix matrix = new Matrix();
        mPaint.setAntiAlias(true);

        // Matrix steps apply in order: scale to document pixels, rotate around the scaled centre
        // of the displayed image, then translate by view position plus offsets and half the
        // drawable size, all scaled by s1. With s1 = 2, w = 200 and h = 100 the pivot is (200,
        // 100); w / 2 and h / 2 are integer divisions, so an odd size drops half a pixel before
        // scaling.
        matrix.setScale(s_p, s_p);
        matrix.postRotate(deg % 360, (w / 2) * s1, (h / 2) * s1);
        // singTemp的translate是以父view的相对位置为偏移量 单位px  大小和场宽有关(和图片没关系)
        // singTemp.getX()图片相对父view的偏移量 position 图片translate的偏移量 都和手机上图片展示宽度相关
        matrix.postTranslate(
                (singleTouchView.getX() + offsetX + touchW / 2) * s1,
                (singleTouchView.getY() + offsetY + touchH / 2) * s1);
        // 重新绘制图片
        mCanvas.drawBitmap(docBitmap, 0, 0, mPaint);
        mCanvas.drawBitmap(signBitmap, matrix, mPaint);
        // The composed bitmap is handed over only through CropCacheUtil; nothing is put in the
        // result intent.
        CropCacheUtil.setBitmapAfterSignatured(bitmapAfterSign);
    }

    /**
     * Adapter over the singleton's signature file list; it reads the list on every call, so
     * notifyDataSetChanged is enough to show files added since.
     */
    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            public ImageView signaturePreview;

            public VH(View itemView) {
                super(itemView);
                signaturePreview = itemView.findViewById(R.id.signature_preview);
            }
        }

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            // Thumbnails load through GlideUtils; a tap re-reads the file at this position from
            // the singleton and makes it the current signature.
            File file = MySignatureManager.getInstance().getSignatureFiles().get(position);
            GlideUtils.loadFromFile(DocSignatureToOriginalActivity.this, file, holder.signaturePreview, 0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSignature(MySignatureManager.getInstance().getSignatureFiles().get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return MySignatureManager.getInstance().getSignatureFiles().size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_signature, parent, false);
            return new VH(view);
        }
    }

    private void showPermissionApplyDialog(String title, String content, final String permission) {
        // Only one permission dialog at a time; a request made while one is showing is dropped.
        if (permissionDialog != null && permissionDialog.isShowing()) return;
        permissionDialog = new MtgUIDialog(DocSignatureToOriginalActivity.this,
                R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setTitle(title);
        permissionDialog.setShowMsg(content);

        permissionDialog.setFirstBtnText("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionDialog.dismiss();
            }
        });

        permissionDialog.setSecBtnText("Setting", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission string picks which PermissionUtil request runs; any other string
                // just dismisses the dialog.
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        PermissionUtil.applyCameraPermission(DocSignatureToOriginalActivity.this);
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        PermissionUtil.applyMediaPermission(DocSignatureToOriginalActivity.this);
                        break;
                }
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    private void showBackDialog() {
        // Same single-instance guard as the permission dialog; confirming dismisses and finishes
        // without saving, so the placed signature is discarded.
        if (mDialog != null && mDialog.isShowing()) return;
        mDialog = new MtgUIDialog(DocSignatureToOriginalActivity.this,
                R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getResources().getString(R.string.dialog_string_confirm_operation));
        mDialog.setShowMsg(getResources().getString(R.string.dialog_string_return_will_discard));

        mDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                    }
                });
        mDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                        finish();
                    }
                });
        mDialog.setThridBtnText(null, null);
        mDialog.setCancelable(false);
        mDialog.show();
    }
}
