/*
 * Lets the user draw a signature and saves it as a PNG into the shared signature list. The pad
 * view reports a drawn path through a callback, which hides the tip and reveals the save button.
 * Clear reverses that, so save can only be reached after drawing. Saving runs off the UI thread:
 * it takes the pad's cached bitmap, writes the file, raises MySignatureManager's new-signature
 * flag and adds the file, then hides the loading view and finishes on the UI thread. The seek bar
 * sets the pen width and four swatches set the pen color.
 */
package com.melmeno.scannerpro.signature;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.FileUtils;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.View.SignaturePadView;
import com.melmeno.scannerpro.util.MySignatureManager;

import java.io.File;

public class SignaturePadActivity extends Activity {

    private SignaturePadView mSignatureView;
    private View btnClear;
    /**
     * Hidden until the pad reports a drawn path, so an untouched pad cannot be saved from this
     * screen.
     */
    private View btnSave;
    private View btnClose;
    private SeekBar seekbar;
    private TextView seekbarValue;
    private ScannerLoadingView loading_view;
    /**
     * Hint shown while the pad is empty; hidden by the draw callback and shown again by clear.
     */
    private View tv_signature_tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every findViewById there looks up views in
        // it.
        setContentView(R.layout.activity_signature_pad_layout);
        initView();
        // Runs after initView so the seek bar listener is already registered when initData moves
        // the bar.
        initData();
    }

    private void initData() {
        // Label and bar both start at 13. %02d pads to two digits, so a width of 5 would read as
        // 05 while 13 stays 13.
        seekbarValue.setText(getResources().getString(R.string.string_pen_width) + String.format("%02d", 13));
        // SeekBar calls onProgressChanged only when the value actually changes, so width 13
        // reaches the pad through the listener only if the bar was not already at 13.
        seekbar.setProgress(13);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the pad view release what it holds once the activity is gone.
        mSignatureView.destroy();
    }

    private void initView() {
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbarValue = (TextView) findViewById(R.id.seekbar_value);
        loading_view = (ScannerLoadingView) findViewById(R.id.loading_view);
        tv_signature_tips = findViewById(R.id.tv_signature_tips);
        mSignatureView = (SignaturePadView) findViewById(R.id.view_signature);
        btnClear = findViewById(R.id.btn_clear);
        btnSave = findViewById(R.id.btn_save);
        btnClose = findViewById(R.id.btn_close);
        // Start in the empty state: tip visible, save hidden, the same state clear restores.
        tv_signature_tips.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps the label in step with the bar, using the same two-digit format as
                    // initData.
                    seekbarValue.setText(getResources().getString(R.string.string_pen_width) + String.format("%02d", progress));
                    // Progress is passed unchanged as the pen width, so the usable widths are
                    // exactly the bar's range.
                    mSignatureView.setPentWidth(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        mSignatureView.setOnDrawPenPathCallback(new SignaturePadView.OnDrawPenPathCallback() {
            @Override
            public void onDrawPath() {
                // A path was drawn, so swap the tip for the save button.
                tv_signature_tips.setVisibility(View.GONE);
                btnSave.setVisibility(View.VISIBLE);
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing also puts the tip and save button back to the state initView sets at
                // start.
                mSignatureView.clear();
                tv_signature_tips.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.GONE);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before the worker starts and hidden only from the UI-thread runnable
                // below.
                loading_view.show(R.string.loading_saving);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Bitmap encoding and file writing happen here, off the UI thread, so a
                        // slow write does not block drawing or input.
                        Bitmap bitmap = mSignatureView.getCacheBitmap();
                        // The name is cam_scan_signature followed by the current time in
                        // milliseconds and .png, so each save gets a separate file instead of
                        // overwriting the last.
                        File file = FileUtils.writeSignaturePNGFile("cam_scan_signature" + System.currentTimeMillis() + ".png", bitmap);
                        // This flag makes SignatureTemplateManageActivity.onResume refresh its
                        // list once this screen closes.
                        MySignatureManager.getInstance().setHasNewSignature(true);
                        MySignatureManager.getInstance().addSignature(file);
                        // Views may only be touched on the UI thread, so hiding the loader and
                        // finishing are posted back to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading_view.hide();
                                finish();
                            }
                        });
                    }
                }).start();

            }
        });

        findViewById(R.id.view_color_black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each swatch sets its pen color and shows only its own selection circle, hiding
                // the other three. The four handlers differ only in color and in which circle is
                // shown.
                mSignatureView.setPenColor(0xFF1A1A1A);
                findViewById(R.id.view_color_black_gray_circle).setVisibility(View.VISIBLE);
                findViewById(R.id.view_color_gray_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_red_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_blue_gray_circle).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.view_color_gray).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignatureView.setPenColor(0xFF404040);
                findViewById(R.id.view_color_black_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_gray_gray_circle).setVisibility(View.VISIBLE);
                findViewById(R.id.view_color_red_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_blue_gray_circle).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.view_color_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignatureView.setPenColor(0xFFBB352D);
                findViewById(R.id.view_color_black_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_gray_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_red_gray_circle).setVisibility(View.VISIBLE);
                findViewById(R.id.view_color_blue_gray_circle).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.view_color_blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignatureView.setPenColor(0xFF2D53A1);
                findViewById(R.id.view_color_black_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_gray_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_red_gray_circle).setVisibility(View.GONE);
                findViewById(R.id.view_color_blue_gray_circle).setVisibility(View.VISIBLE);
            }
        });
    }

}
