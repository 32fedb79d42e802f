/*
 * Imports a PDF that another app sends or opens with this activity, copies it into the app's
 * document folder, registers it with MyDocManager and hands off to ReceivePDFConversionActivity.
 * Both onCreate and onNewIntent route the incoming intent into receiveActionSend. That method
 * first checks media permission; if it is missing, it keeps the intent in mIntent and shows a
 * dialog. The permission result callback later replays mIntent. URIs that point into this app's
 * own data directory or provider are dropped, and so are URIs that OfficeUtils cannot turn into a
 * path. Every dropped case finishes the activity without importing.
 */
package com.melmeno.scannerpro.receive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.FileUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.PermissionUtil;

import java.io.File;
import java.io.IOException;

public class ReceivePdfActivity extends Activity {

    private static final String TAG = "ReceivePdfActivity";

    private ScannerLoadingView loadingView;
    private MtgUIDialog permissionDialog;

    /**
     * Last intent handed to receiveActionSend, kept so that a permission grant can replay it.
     */
    private Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_pdf);

        // The views must be bound before receiveActionSend runs, because it shows loadingView
        // straight away.
        initView();
        initListener();

        receiveActionSend(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A send that arrives while this activity already exists goes through the same import
        // path.
        receiveActionSend(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtil.REQUEST_CODE_MEDIA) {
            boolean readMemoryGranted = false;
            boolean writeMemoryGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    readMemoryGranted = true;
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    writeMemoryGranted = true;
                }
            }
            // Both storage permissions must be granted in the same result before the stored intent
            // is retried. If either is denied, nothing is retried and the activity stays open.
            if (readMemoryGranted && writeMemoryGranted) {
                receiveActionSend(mIntent);
            }
        }
    }

    private void initView() {
        loadingView = findViewById(R.id.loading_view);
    }

    private void initListener() {
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceivePdfActivity.this.finish();
            }
        });
    }

    public void receiveActionSend(Intent receiverIntent) {
        Log.d("SSQQLL", "receiveActionSend, 1111111111111111:");
        loadingView.show(getResources().getString(R.string.string_saving));
        // Stored before the permission check, so onRequestPermissionsResult can replay this exact
        // intent.
        mIntent = receiverIntent;// 保存到全局变量
        if (!PermissionUtil.checkMediaPermission(this)) {
            loadingView.hide();
            showPermissionApplyDialog(getResources().getString(R.string.dialog_permission_title), getResources().getString(R.string.dialog_permission_media_content), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        String action = receiverIntent.getAction();
        String type = receiverIntent.getType();
        // An intent with no MIME type, or with an action other than VIEW or SEND, falls through to
        // finish() at the end.
        if (type != null) {
            if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
                Uri dataUri = receiverIntent.getData();
                String chooseFileResultPath = null;
                if (dataUri == null) {
                    // SEND intents usually carry the file in EXTRA_STREAM rather than in the data
                    // URI, so that is the fallback.
                    dataUri = receiverIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                // Files that already live in this app's private storage are not re-imported.
                if (isInsideAppDataDir(dataUri)) {
                    finish();
                    return;
                }
                chooseFileResultPath = OfficeUtils.getChooseFileResultPath(this, dataUri);
                if (TextUtils.isEmpty(chooseFileResultPath)) {
                    finish();
                    return;
                }
                importPDFToLocal(new File(chooseFileResultPath));
                return;
            }
        }
        finish();
    }

    private boolean isInsideAppDataDir(Uri uri) {
        // For a content URI, the answer depends on which package owns the provider authority. An
        // authority that resolves to no provider counts as outside.
        if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            // 本应用的provider给出的都是应用私有目录里的文件
            ProviderInfo provider = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return provider != null && getPackageName().equals(provider.packageName);
        }
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // The separator is appended so that a sibling directory whose name merely starts with
            // dataDir does not match. Canonical paths also collapse ".." segments before the
            // comparison.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as inside, so receiveActionSend
            // refuses the import.
            return true;
        }
    }

    private void showPermissionApplyDialog(String title, String content, final String permission) {
        // Keeps repeated permission failures from stacking dialogs.
        if (null != permissionDialog && permissionDialog.isShowing()) {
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
                // The receive flow passes WRITE_EXTERNAL_STORAGE here, which leads to the media
                // request. Its answer arrives in onRequestPermissionsResult.
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        PermissionUtil.applyCameraPermission(ReceivePdfActivity.this);
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        PermissionUtil.applyMediaPermission(ReceivePdfActivity.this);
                        break;
                }
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setThridBtnText(null, null);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    private void importPDFToLocal(File aearchiveFile) {
        Log.d("SSQQLL", "receiveActionSend, 2222222222222222222:");
        // The base name from OfficeUtils gets a ".pdf" suffix and is checked against
        // ScanConstants.ALL_DOC_FILE_PATH by FileUtils.generateFileName.
        String name = FileUtils.generateFileName(OfficeUtils.getFileName(aearchiveFile.getName()) + ".pdf", new File(ScanConstants.ALL_DOC_FILE_PATH));
        // Everything after the last dot is cut and ".pdf" is added back, so the copy always gets a
        // .pdf extension.
        String pureDocName = name.substring(0, name.lastIndexOf("."));
        File destPDFFile = new File(ScanConstants.ALL_DOC_FILE_PATH + "/" + pureDocName + ".pdf");
        FileUtils.copyFile(aearchiveFile, destPDFFile);

        MyDocData myDocData = new MyDocData(destPDFFile, null);
        myDocData.getJpgFile();
        // The new document goes to the head of the list, is flagged for a full reload and becomes
        // the current edit document before the conversion screen starts.
        MyDocManager.getInstance().insertDocDataToHead(myDocData);
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        MyDocManager.getInstance().setCurrentEditDoc(myDocData);
        //创建PDF本地档案处理桥接页面并跳进去
        Log.d("SSQQLL", "receiveActionSend, 333333333333333333333:");
        Intent intent = new Intent(ReceivePdfActivity.this, ReceivePDFConversionActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so that it does not outlive its activity window.
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }
}
