/*
 * Shows the source text and the translated text held in TranslateUtil's static fields in two
 * editable boxes, with a back button and one copy button per box. Edits stay in the views: each
 * copy button reads its box's current content, so edited text is what reaches the clipboard.
 * TranslateUtil's fields are never written back.
 */
package com.melmeno.scannerpro.translate;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.util.AppUtils;
import com.melmeno.scannerpro.util.TranslateUtil;

/**
 * 拍照翻译的原文和译文（TranslateUtil），可以编辑和复制
 */
public class TranslateContentEditActivity extends Activity {

    private EditText etSrc, etDst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate_content_edit);
        etSrc = (EditText) findViewById(R.id.et_translate_src);
        etDst = (EditText) findViewById(R.id.et_translate_dst);
        // Both texts are read once on create; later changes to TranslateUtil do not show on this
        // screen while it is open.
        etSrc.setText(TranslateUtil.mTranslateStringSrc);
        etDst.setText(TranslateUtil.mTranslateStringDst);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.buttonCopySrc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(etSrc.getText().toString());
            }
        });

        findViewById(R.id.buttonCopyDst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(etDst.getText().toString());
            }
        });
    }

    private void copyText(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the app name and replaces whatever was on the primary
        // clipboard.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(AppUtils.getAppName(this), text));
        Toast.makeText(this, getResources().getString(R.string.toast_string_copy_success), Toast.LENGTH_SHORT).show();
    }
}
