/*
 * Lists saved signature images and lets the user add or delete them. The list lives in the
 * MySignatureManager singleton, and the adapter reads it on every count and bind. A refresh is
 * therefore just notifyDataSetChanged plus updating the empty-state view. Adding goes through a
 * dialog offering camera, media pick or hand drawing; camera and media first check their
 * permission and offer a settings dialog when it is missing. Signatures saved by the drawing pad
 * are picked up in onResume through the manager's new-signature flag.
 */
package com.melmeno.scannerpro.signature;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.dialog.SignatureSelectDialog;
import com.melmeno.scannerpro.scan.CameraActivity;
import com.melmeno.scannerpro.scan.ChooseImageOrCameraActivity;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.GlideUtils;
import com.melmeno.scannerpro.util.MySignatureManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;

public class SignatureTemplateManageActivity extends Activity {
    private RecyclerView recyclerView;
    private NormalAdapter adapter;
    private View viewEmptySignature;
    private MtgUIDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_template_manage);
        // initView must run first, since initListener and loadSignature use the views it finds.
        initView();
        initListener();
        loadSignature();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Consumes the flag set by SignaturePadActivity's save, so the list is refreshed once per
        // new signature rather than on every resume.
        if (MySignatureManager.getInstance().isHasNewSignature()) {
            MySignatureManager.getInstance().setHasNewSignature(false);
            viewEmptySignature.setVisibility(MySignatureManager.getInstance().getSignatureFiles().isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen clears the signature cache and drops the flag, so a flag left from
        // this session does not trigger a refresh later.
        CropCacheUtil.clearSignatureCache();
        MySignatureManager.getInstance().setHasNewSignature(false);
        // A dialog still showing is dismissed so its window does not outlive the activity.
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    private void loadSignature() {
        // Rebuilds the manager's file list before the empty check and the adapter read it.
        MySignatureManager.getInstance().updateAllDataList();
        viewEmptySignature.setVisibility(MySignatureManager.getInstance().getSignatureFiles().isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter is created only after the list is loaded, so its first getItemCount sees the
        // current files.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new NormalAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initView() {
        viewEmptySignature = findViewById(R.id.viewEmptySignature);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_add_signature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseSignatureDialog();
            }
        });
    }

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
                // Hand drawing needs no permission check; a saved result comes back through the
                // flag read in onResume.
                startActivity(new Intent(SignatureTemplateManageActivity.this, SignaturePadActivity.class));
            }
        });
        dialog.show();
    }

    // 7: signature picked from media, 14: signature taken with the camera
    private void startScan(int selectContent) {
        // Media needs the storage permission and camera the camera permission. When it is missing,
        // the dialog is shown and nothing is launched.
        if (selectContent == 7) {
            if (!PermissionUtil.checkMediaPermission(this)) {
                showPermissionApplyDialog(getResources().getString(R.string.dialog_permission_title),
                        getResources().getString(R.string.dialog_permission_media_content), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        } else {
            if (!PermissionUtil.checkCameraPermission(this)) {
                showPermissionApplyDialog(getResources().getString(R.string.dialog_permission_title),
                        getResources().getString(R.string.dialog_permission_camera_content), Manifest.permission.CAMERA);
                return;
            }
        }
        // Since selectContent is 7 in this branch, the four calls set the signature mode to true
        // and the camera OCR, media OCR and certificate modes to false, resetting any of those
        // left on.
        if (selectContent == 7) {
            ScanConstants.setCameraScanModeOCR(selectContent == 3);
            ScanConstants.setIsMediaScanModeOCR(selectContent == 6);
            ScanConstants.setIsMediaScanModeSignature(selectContent == 7);
            ScanConstants.setIsMediaScanModeCertificate(selectContent == 8);
            Intent intent = new Intent(this, ChooseImageOrCameraActivity.class);
            intent.putExtra("selectContent", selectContent);
            // The media pick starts for a result with request code 99, while the camera path below
            // uses a plain startActivity.
            this.startActivityForResult(intent, 99);
        } else if (selectContent == 14) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("selectContent", selectContent);
            this.startActivity(intent);
        }
    }

    private void showPermissionApplyDialog(String tittle, String msg, final String permission) {
        // Only one permission dialog at a time; a second request while one is showing is dropped.
        if (null != permissionDialog && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setTitle(tittle);
        permissionDialog.setShowMsg(msg);
        permissionDialog.setFirstBtnText("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setSecBtnText("Setting", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A switch on a String compares with equals, so the constant passed in picks which
                // request is made; any other string just dismisses.
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        PermissionUtil.applyMediaPermission(SignatureTemplateManageActivity.this);
                        break;
                    case Manifest.permission.CAMERA:
                        PermissionUtil.applyCameraPermission(SignatureTemplateManageActivity.this);
                        break;
                }
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setThridBtnText(null, null);
        // Together with setCanceledOnTouchOutside(false), neither back nor an outside touch closes
        // the dialog; only its buttons do.
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

        @Override
        public void onBindViewHolder(VH holder, final int position) {
            // Each bind reads the manager's current list, so position indexes whatever that list
            // holds now.
            File file = MySignatureManager.getInstance().getSignatureFiles().get(position);
            GlideUtils.loadFromFile(SignatureTemplateManageActivity.this, file, holder.signaturePreview, 0);
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes by the position captured when this item was bound, then rechecks the
                    // empty state and redraws the whole list.
                    MySignatureManager.getInstance().deleteSignature(position);
                    viewEmptySignature.setVisibility(MySignatureManager.getInstance().getSignatureFiles().isEmpty() ? View.VISIBLE : View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes live from the manager, so after any add or delete it matches once
            // notifyDataSetChanged runs.
            return MySignatureManager.getInstance().getSignatureFiles().size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the item the parent's layout params
            // while leaving attachment to RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_signature, parent, false);
            return new VH(view);
        }

        /**
         * Holds the preview and delete views, looked up once per inflated item instead of on every
         * bind.
         */
        class VH extends RecyclerView.ViewHolder {
            public ImageView signaturePreview;
            public ImageView ivDelete;

            public VH(View itemView) {
                super(itemView);
                signaturePreview = (ImageView) itemView.findViewById(R.id.signature_preview);
                ivDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }
}
