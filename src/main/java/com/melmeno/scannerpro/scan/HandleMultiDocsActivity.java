/*
 * Lets the user review a multi-page scan held in CropCacheUtil as a horizontal card carousel,
 * re-edit, retake, add or delete pages, rename the document, and merge the pages into a PDF. The
 * adapter shows one card per cached page plus a trailing add card. currentPosition, set by
 * ScalableCardHelper page callbacks and by the arrow buttons, picks the page that the edit, retake
 * and delete actions act on. Child activities are started for result with codes 1003 (re-edit),
 * 1006 (retake) and 1007 (append), and each hands back its bitmap through CropCacheUtil rather
 * than the result intent. onDestroy clears the page cache and its JPEG cache.
 */
package com.melmeno.scannerpro.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.DocEditActivity;
import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.View.galleryview.ScalableCardHelper;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.dialog.FileNameEditDialog;
import com.melmeno.scannerpro.util.CropCacheUtil;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;
import java.util.List;

public class HandleMultiDocsActivity extends Activity implements ScalableCardHelper.OnPageChangeListener, View.OnClickListener {

    private MtgUIDialog mDialog;
    private RecyclerView recyclerView;
    private PhotoAdapter mPhotoAdapter;
    private ScalableCardHelper mCardHelper;
    private FileNameEditDialog mFileNameEditDialog;

    private TextView tvFileName;
    private TextView tvPageNum;

    private ScannerLoadingView loadingView;

    /**
     * Camera-permission prompt; showPermissionApplyDialog will not open a second one while this
     * one is showing.
     */
    private MtgUIDialog permissionDialog;

    /**
     * Adapter index of the selected card; an index equal to the page count means the add card.
     */
    private int currentPosition = 0;
    /**
     * Name given to the merged PDF; it is timestamp-based until the user renames it.
     */
    private String fileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_multi_docs);
        // initData runs before initView so that fileName is already set when initView writes it
        // into tvFileName.
        initData();
        initView();
        initListener();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must first confirm discarding the pages.
        showBackDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        // Runs on every exit, including the finish after a successful PDF save, so the cached
        // pages do not outlive this screen.
        CropCacheUtil.clear();
        CropCacheUtil.clearJpegCache();
    }

    /**
     * Builds a Cancel/Settings prompt; only the CAMERA permission has a Settings action, and for
     * any other permission string that button just dismisses the dialog.
     */
    private void showPermissionApplyDialog(final String title, String content, final String permission) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        permissionDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setTitle(title);
        permissionDialog.setShowMsg(content);
        permissionDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setSecBtnText(getResources().getString(R.string.string_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        PermissionUtil.applyCameraPermission(HandleMultiDocsActivity.this);
                        break;
                }
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003) {
            // The re-edited bitmap comes from the cache, not from the intent. It is saved as a new
            // JPEG that replaces only the to-save path at currentPosition. The display list gets a
            // 480P-scaled copy, and then the full bitmap is recycled.
            if (resultCode == RESULT_OK && CropCacheUtil.getBitmapReEdit() != null && !CropCacheUtil.getBitmapReEdit().isRecycled()) {
                Bitmap bitmap = CropCacheUtil.getBitmapReEdit();
                String filePath = JPGUtil.saveToLocalCacheAsJpeg(bitmap);
                CropCacheUtil.replaceOldDocFileListToSave(currentPosition, filePath);

                CropCacheUtil.replaceOldDocBitmapList(currentPosition, BitmapUtils.scaleBitmapBy480P(bitmap));
                CropCacheUtil.recycleReEditBitmap();

                mPhotoAdapter.notifyItemChanged(currentPosition);
                mCardHelper.refreshCardPosition();
            }
        } else if (requestCode == 1006) {
            if (resultCode == RESULT_OK && CropCacheUtil.getBitmapReTakePhoto() != null && !CropCacheUtil.getBitmapReTakePhoto().isRecycled()) {
                Bitmap bitmap = CropCacheUtil.getBitmapReTakePhoto();
                String filePath = JPGUtil.saveToLocalCacheAsJpeg(bitmap);
                // Unlike a re-edit, a retake replaces the page's path in both the file list and
                // the to-save list at currentPosition.
                CropCacheUtil.replaceOldDocFileList(currentPosition, filePath);
                CropCacheUtil.replaceOldDocFileListToSave(currentPosition, filePath);

                CropCacheUtil.replaceOldDocBitmapList(currentPosition, BitmapUtils.scaleBitmapBy480P(bitmap));
                CropCacheUtil.recycleBitmapRetakePhoto();

                mPhotoAdapter.notifyItemChanged(currentPosition);
                mCardHelper.refreshCardPosition();
            }
        } else if (requestCode == 1007) {
            if (resultCode == RESULT_OK && CropCacheUtil.getBitmapReTakePhoto() != null && !CropCacheUtil.getBitmapReTakePhoto().isRecycled()) {
                Bitmap bitmap = CropCacheUtil.getBitmapReTakePhoto();

                String jpegPath = JPGUtil.saveToLocalCacheAsJpeg(bitmap);
                // The new page's path and bitmap are added together. The adapter is then told of
                // an insert at currentPosition, which is the add card's index when this code is
                // requested.
                CropCacheUtil.addJpegToMultiDocsFileLists(jpegPath, bitmap);

                CropCacheUtil.recycleBitmapRetakePhoto();

                mPhotoAdapter.notifyItemInserted(currentPosition);
                mCardHelper.refreshCardPosition();
            }
        }
    }

    private int getRealAdapterItemCount() {
        // The extra item is the add card: with 3 pages the adapter holds 4 items, and the add card
        // sits at index 3.
        return CropCacheUtil.getMultiDocsFileListsSize() + 1/*添加按钮*/;
    }

    private boolean isEmptyImageList() {
        // True when only the add card is on screen.
        return CropCacheUtil.getMultiDocsFileListsSize() <= 0;
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_re_take_picture).setOnClickListener(this);
        findViewById(R.id.btn_edit_image).setOnClickListener(this);
        findViewById(R.id.btn_save_to_pdf).setOnClickListener(this);
        findViewById(R.id.ll_edit_file_name).setOnClickListener(this);
    }

    private void initData() {
        fileName = FileUtils.createDocFileNameByTimestamp();
    }

    private void initView() {

        loadingView = findViewById(R.id.loading_view);

        tvFileName = findViewById(R.id.tv_file_name);
        tvPageNum = findViewById(R.id.tv_page_num);

        recyclerView = findViewById(R.id.rv_photo_list);
        mPhotoAdapter = new PhotoAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(HandleMultiDocsActivity.this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(mPhotoAdapter);

        mCardHelper = new ScalableCardHelper(this);
        mCardHelper.attachToRecyclerView(recyclerView);

        tvFileName.setText(fileName);
    }

    @Override
    public void onPageSelected(int index) {
        Log.d("SSQQLL", "onPageSelected position = " + (index + 1));
        currentPosition = index;
        // The total counts the add card, so with 2 pages the counter runs from "1 / 3" to "3 / 3".
        tvPageNum.setText((currentPosition + 1) + " / " + getRealAdapterItemCount());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_edit_image:
                // On the add card there is no page at this index, so nothing opens when the lookup
                // gives an empty path.
                String filePath = CropCacheUtil.getJpegFromMultiDocsFileLists(currentPosition);
                if (!TextUtils.isEmpty(filePath)) {

                    Intent intent = new Intent(HandleMultiDocsActivity.this, ReEditPageImageActivity.class);
                    intent.putExtra("reEditImageFilePath", filePath);
                    startActivityForResult(intent, 1003);
                }
                break;
            case R.id.btn_left:
                scrollToLeft();
                break;
            case R.id.btn_right:
                scrollToRight();
                break;
            case R.id.btn_save_to_pdf:
                saveAllJpegToPdf();
                break;
            case R.id.btn_re_take_picture:

                if (!PermissionUtil.checkCameraPermission(HandleMultiDocsActivity.this)) {
                    showPermissionApplyDialog(
                            getResources().getString(R.string.dialog_permission_title),
                            getResources().getString(R.string.dialog_permission_camera_content),
                            Manifest.permission.CAMERA);
                    return;
                }

                // With no pages, or with the add card selected, a new page is appended (1007); on
                // a page card that page is retaken in place (1006). Example: with 2 pages and
                // currentPosition 2, the item count is 3 and 3 - 1 = 2, so 1007 is used.
                if (isEmptyImageList() || currentPosition == getRealAdapterItemCount() - 1) {
                    Intent intent = new Intent(HandleMultiDocsActivity.this, CameraReTakeActivity.class);
                    startActivityForResult(intent, 1007);
                } else {
                    Intent intent = new Intent(HandleMultiDocsActivity.this, CameraReTakeActivity.class);
                    startActivityForResult(intent, 1006);
                }
                break;
            case R.id.backButton:
                showBackDialog();
                break;
            case R.id.ll_edit_file_name:
                showFileNameEditDialog();
                break;
        }
    }

    /**
     * 保存所有页生成的pdf格式的文件
     */
    private void saveAllJpegToPdf() {
        // Merges the to-save paths, which hold any re-edited versions; with no pages nothing
        // happens and no message is shown.
        final List<String> jpegList = CropCacheUtil.getMultiDocJpegFileListToSave();
        if (!jpegList.isEmpty()) {

            loadingView.show(getResources().getString(R.string.loading_saving));

            // The merge runs on a worker thread, and every UI change is posted back through
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File pdf = PdfUtils.mergePdfByJpegFiles(jpegList, fileName);
                    if (pdf != null && pdf.exists()) {// 合并成功
                        final MyDocData myDocData = new MyDocData(pdf, null);
                        // Stores the page files under the new document's name, then puts the
                        // document at the head of MyDocManager's list and flags a full reload.
                        CropCacheUtil.saveMultiDocPagesToLocalSDCard(myDocData.getFileName());
                        myDocData.getJpgFile();
                        MyDocManager.getInstance().insertDocDataToHead(myDocData);
                        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();

                                Toast.makeText(HandleMultiDocsActivity.this, getResources().getString(R.string.toast_string_save_success), Toast.LENGTH_SHORT).show();

                                // The new document is passed on as MyDocManager's current edit
                                // doc. Text files open in the editor, others in the preview, and
                                // this screen then finishes.
                                MyDocManager.getInstance().setCurrentEditDoc(myDocData);
                                if (myDocData.isTxtFile()) {
                                    startActivity(new Intent(HandleMultiDocsActivity.this, DocEditActivity.class));
                                } else {
                                    startActivity(new Intent(HandleMultiDocsActivity.this, DocPreviewActivity.class));
                                }
                                finish();
                            }
                        });

                    } else {// 合并失败
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();

                                Toast.makeText(HandleMultiDocsActivity.this, getResources().getString(R.string.toast_string_save_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void showFileNameEditDialog() {
        // The dialog is built once and reused; confirming replaces fileName, which the next PDF
        // save uses.
        if (mFileNameEditDialog == null) {
            mFileNameEditDialog = new FileNameEditDialog(this);
            mFileNameEditDialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
                @Override
                public void onConfirm(String fileName) {
                    HandleMultiDocsActivity.this.fileName = fileName;
                    tvFileName.setText(HandleMultiDocsActivity.this.fileName);
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mFileNameEditDialog.show();
        mFileNameEditDialog.showSoftKeyboard();
    }

    private void scrollToRight() {
        currentPosition++;
        // Clamps at the add card: with 2 pages, pressing right at index 2 stays at index 2.
        if (currentPosition >= getRealAdapterItemCount()) {
            currentPosition = getRealAdapterItemCount() - 1;
        }

        recyclerView.smoothScrollToPosition(currentPosition);
    }

    private void scrollToLeft() {
        currentPosition--;
        // Clamps at the first card.
        if (currentPosition < 0) {
            currentPosition = 0;
        }

        recyclerView.smoothScrollToPosition(currentPosition);
    }

    private void deleteImage(int position, String jpegName) {
        // The page is removed by its JPEG name, not by index, and then the adapter rebinds every
        // card.
        CropCacheUtil.removedJpegFromMultiDocsFileLists(jpegName);

        mPhotoAdapter.deleteItem(position, jpegName);

        // 刷新卡片位置
        mCardHelper.refreshCardPosition();

        // When no pages are left only the add card remains, so the counter is set to "1 / 1"
        // directly instead of waiting for a page callback.
        if (getRealAdapterItemCount() <= 1) {
            tvPageNum.setText("1 / 1");
        }
    }

    private void showBackDialog() {
        // Keeps repeated back presses from stacking dialogs.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        mDialog = new MtgUIDialog(this, R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getResources().getString(R.string.dialog_string_confirm_operation));
        mDialog.setShowMsg(getResources().getString(R.string.dialog_string_return_will_discard));
        mDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });
        mDialog.setThridBtnText(null, null);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {


        public PhotoAdapter() {
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            return new PhotoViewHolder(mInflater.inflate(R.layout.item_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            Log.d("SSQQLL", "onBindViewHolder position = " + position);
            // The last index is always the add card. It hides the page content and the delete
            // button, and it launches the camera to append a page, with the same permission check
            // as the retake button.
            int addPosition = getRealAdapterItemCount() - 1;
            holder.rl_add_photo.setVisibility(position == addPosition ? View.VISIBLE : View.GONE);
            holder.rl_content.setVisibility(position == addPosition ? View.GONE : View.VISIBLE);
            if (position == addPosition) {
                // Marker name for the add card; it never reaches deleteImage, because that card's
                // delete button is hidden and has no listener.
                holder.jpegName = "empty_url";
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnDelete.setOnClickListener(null);
                holder.rl_add_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PermissionUtil.checkCameraPermission(HandleMultiDocsActivity.this)) {
                            showPermissionApplyDialog(
                                    getResources().getString(R.string.dialog_permission_title),
                                    getResources().getString(R.string.dialog_permission_camera_content),
                                    Manifest.permission.CAMERA);
                            return;
                        }

                        Intent intent = new Intent(HandleMultiDocsActivity.this, CameraReTakeActivity.class);
                        startActivityForResult(intent, 1007);
                    }
                });
            } else {
                holder.jpegName = CropCacheUtil.getJpegFromMultiDocsFileLists(position);
                Bitmap bitmap = CropCacheUtil.getBitmapFromMultiDocsFileLists(position);
                holder.photoView.setImageBitmap(bitmap);
                // Holders are recycled between the add card and page cards, so the listener left
                // over from the other kind is cleared.
                holder.rl_add_photo.setOnClickListener(null);
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete acts only on the selected card; tapping delete on a neighbouring
                        // visible card does nothing.
                        if (currentPosition == position) {
                            deleteImage(position, holder.jpegName);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return getRealAdapterItemCount();
        }

        public void deleteItem(int i, String jpegName) {
            // Rebinds all items so that each holder picks up its new index and JPEG name after the
            // removal.
            notifyDataSetChanged();
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {

            View rl_add_photo;
            ImageView photoView;
            View btnDelete;
            View rl_content;

            String jpegName;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                rl_add_photo = itemView.findViewById(R.id.rl_add_photo);
                rl_content = itemView.findViewById(R.id.rl_content);
                btnDelete = itemView.findViewById(R.id.btn_delete);
                photoView = itemView.findViewById(R.id.iv_photo);
            }
        }
    }
}
