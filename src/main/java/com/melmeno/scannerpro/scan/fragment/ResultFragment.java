/*
 * Shows the scanned bitmap from the host activity and lets the user apply black-and-white, gray,
 * magic-color or rotation changes before writing the result to a PDF file. The host must implement
 * IScanner. onAttach checks this, and onCreateView then reads the bitmap through it. The listeners
 * share two bitmap fields: original is the source image and transformed is the image currently
 * shown. Each filter is computed from original, so a new filter replaces the old one instead of
 * stacking on it. Heavy work runs on a plain background thread that captures the activity first
 * and posts view updates and bitmap recycling back through runOnUiThread.
 */
package com.melmeno.scannerpro.scan.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.ScanActivity;
import com.scanlibrary.listener.IScanner;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.R;

import java.io.File;

public class ResultFragment extends Fragment {

    private View view;
    private IScanner scanner;
    /**
     * Source image taken from the scanner and the input of every filter. Each rotation replaces it
     * with the rotated copy.
     */
    private Bitmap original;
    /**
     * Image produced by the last filter. It stays null until a filter, rotation or the Original
     * button sets it, and it may be the same bitmap as original, so the recycling code compares
     * the two first.
     */
    private Bitmap transformed;
    private ImageView scannedImageView;
    private View backButton;
    private View saveButton;

    private RadioButton radioButtonA4Size;

    private View rotationButton;
    private View BWButton;
    private View MagicColorButton;
    private View grayModeButton;
    private View originalButton;

    /**
     * Created once in init and reused as the PDF name when saving.
     */
    private String fileName;
    private TextView tvFileName;

    /**
     * Kept so that a second back press does not open another dialog while this one is showing.
     */
    private MtgUIDialog mDialog;

    private ScannerLoadingView loading_view;

    /**
     * Throws ClassCastException when the host lacks IScanner, so scanner is always set before
     * onCreateView reads the bitmap through it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IScanner) {
            this.scanner = (IScanner) activity;
        } else {
            throw new ClassCastException("Activity must implement IScanner");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against
        // container.
        this.view = inflater.inflate(R.layout.fragment_scan_result, null);
        init();
        return view;
    }

    /**
     * Binds views and listeners, shows the scanner's bitmap and picks the default page size. It
     * depends on onAttach having set scanner.
     */
    private void init() {
        loading_view = (ScannerLoadingView) view.findViewById(R.id.loading_view);
        backButton = view.findViewById(R.id.backButton);
        tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
        radioButtonA4Size = (RadioButton) view.findViewById(R.id.radioButtonA4Size);
        scannedImageView = (ImageView) view.findViewById(R.id.scannedImage);

        rotationButton = view.findViewById(R.id.rotation);
        rotationButton.setOnClickListener(new RotationButtonClickListener());

        originalButton = view.findViewById(R.id.original);
        originalButton.setOnClickListener(new OriginalButtonClickListener());

        MagicColorButton = view.findViewById(R.id.magicColor);
        MagicColorButton.setOnClickListener(new MagicColorButtonClickListener());

        grayModeButton = view.findViewById(R.id.grayMode);
        grayModeButton.setOnClickListener(new GrayButtonClickListener());

        BWButton = view.findViewById(R.id.BWMode);
        BWButton.setOnClickListener(new BWButtonClickListener());

        // getBitmap fills original as a side effect. If the scanner bitmap is null or recycled,
        // original stays null and the image view is cleared.
        getBitmap();
        setScannedImage(original);

        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new SaveButtonClickListener());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();
            }
        });

        // A new timestamp name is made each time the view is created and shown to the user before
        // saving.
        fileName = FileUtils.createDocFileNameByTimestamp();
        tvFileName.setText(fileName);

        //根据偏好设置选择默认的图片尺寸（原图/A4）
        if (SharedPreferencesUtil.getBoolean(getActivity(), "IS_A4_SIZE_AS_DEFAULT", false)) {
            ((RadioButton) view.findViewById(R.id.radioButtonImageSize)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.radioButtonA4Size)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.radioButtonImageSize)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.radioButtonA4Size)).setChecked(false);
        }
    }

    /**
     * Returns null and leaves original unchanged when the scanner has no bitmap or only a recycled
     * one.
     */
    private Bitmap getBitmap() {
        if (scanner.getBitmap() != null && !scanner.getBitmap().isRecycled()) {
            original = scanner.getBitmap();
            return original;
        } else {
            return null;
        }
    }

    public void setScannedImage(Bitmap scannedImage) {
        scannedImageView.setImageBitmap(scannedImage);
    }

    /**
     * Runs the black-and-white filter on original off the UI thread and swaps the result into
     * transformed. The gray and magic-color listeners follow the same steps with another filter.
     */
    private class BWButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            showProgressDialog(getResources().getString(R.string.applying_filter));
            // The activity is captured on the UI thread so the worker does not call getActivity
            // after the fragment may have detached.
            final Activity activity = getActivity(); // 线程结束时片段可能已脱离界面
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap shown = transformed; // 显示中的图，换下后在主线程回收
                    try {
                        // Reads original, never transformed, so pressing black-and-white after
                        // gray gives plain black-and-white, not both effects combined.
                        transformed = ScanActivity.instance().getBWBitmapByMatrix(original);
                    } catch (OutOfMemoryError e) {
                        // After an out-of-memory error the view falls back to original and the
                        // click is replayed with a null view. Because the guard tests v, a replay
                        // that fails again does not schedule a further one.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                transformed = original;
                                scannedImageView.setImageBitmap(original);
                                e.printStackTrace();
                                dismissDialog();
                                if (v != null) {
                                    onClick(null); // 只再试一次
                                }
                            }
                        });
                    }
                    // Runs after the try block. It sets the new image first and only then recycles
                    // the one it replaced. shown is spared when it is original, because original
                    // must stay alive as the filter source.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(transformed);
                            if (!original.equals(shown)) {
                                BitmapUtils.recycleBitmap(shown);
                            }
                            dismissDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Same flow as the black-and-white listener, using the gray matrix filter on original.
     */
    private class GrayButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            showProgressDialog(getResources().getString(R.string.applying_filter));
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap shown = transformed; // 显示中的图，换下后在主线程回收
                    try {
                        transformed = ScanActivity.instance().getGrayBitmapByMatrix(original);
                    } catch (OutOfMemoryError e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                transformed = original;
                                scannedImageView.setImageBitmap(original);
                                e.printStackTrace();
                                dismissDialog();
                                if (v != null) {
                                    onClick(null); // 只再试一次
                                }
                            }
                        });
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(transformed);
                            if (!original.equals(shown)) {
                                BitmapUtils.recycleBitmap(shown);
                            }
                            dismissDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Same flow as the black-and-white listener, using the magic-color filter on original.
     */
    private class MagicColorButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            showProgressDialog(getResources().getString(R.string.applying_filter));
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap shown = transformed; // 显示中的图，换下后在主线程回收
                    try {
                        transformed = ScanActivity.instance().getMagicColorBitmap(original);
                    } catch (OutOfMemoryError e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                transformed = original;
                                scannedImageView.setImageBitmap(original);
                                e.printStackTrace();
                                dismissDialog();
                                if (v != null) {
                                    onClick(null); // 只再试一次
                                }
                            }
                        });
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(transformed);
                            if (!original.equals(shown)) {
                                BitmapUtils.recycleBitmap(shown);
                            }
                            dismissDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Rotates the source image by 90 degrees on a background thread and shows it, dropping any
     * filter.
     */
    private class RotationButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            showProgressDialog(getResources().getString(R.string.applying_rotation));
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Replaces original itself, so later filters start from the rotated image.
                        // Four presses turn it through 360 degrees.
                        original = BitmapUtils.rotateBitmap(original, 90);
                        // Unless transformed is already this bitmap, the old transformed image is
                        // recycled and transformed is pointed at original. Saving then writes the
                        // rotated image without a filter.
                        if (!original.equals(transformed)) {
                            BitmapUtils.recycleBitmap(transformed);
                            transformed = original;
                        }
                    } catch (OutOfMemoryError e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                transformed = original;
                                scannedImageView.setImageBitmap(original);
                                e.printStackTrace();
                                dismissDialog();
                                if (v != null) {
                                    onClick(null); // 只再试一次
                                }
                            }
                        });
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Always shows original, which after the step above is also
                            // transformed.
                            scannedImageView.setImageBitmap(original);
                            dismissDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Restores the unfiltered image directly on the UI thread, with no worker thread.
     */
    private class OriginalButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                showProgressDialog(getResources().getString(R.string.applying_filter));
                // Recycles the filtered copy only when it is a separate bitmap, so original is
                // never recycled here. Afterwards transformed and original are the same object.
                if (!original.equals(transformed)) {
                    BitmapUtils.recycleBitmap(transformed);
                    transformed = original;
                }
                scannedImageView.setImageBitmap(original);

                dismissDialog();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                dismissDialog();
            }
        }
    }

    /**
     * Builds the PDF on a background thread from the image on screen and returns RESULT_OK to the
     * calling activity.
     */
    private class SaveButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showProgressDialog(getResources().getString(R.string.loading));
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the page-size choice set by the preference in init or changed by
                        // the user.
                        boolean isA4Size = radioButtonA4Size.isChecked();
                        Bitmap beforePdf = transformed;
                        // Falls back to original when no filter, rotation or Original press has
                        // set transformed yet.
                        if (null == transformed) {
                            beforePdf = original;
                        }
                        // A4 draws the image onto an A4 page. Otherwise the image is scaled to A4
                        // width and the PDF keeps the image's own size.
                        if(isA4Size) {
                            beforePdf = BitmapUtils.drawScanedBitmapToA4(beforePdf);
                        } else {
                            beforePdf = BitmapUtils.adjustBitmapA4Width(beforePdf);
                        }
                        File file = isA4Size ? PdfUtils.imgTransformPdfKeepA4Size(beforePdf, fileName) :
                                PdfUtils.imgTransformPdfKeepImgSize(beforePdf, fileName);
                        if (file == null) {
                            throw new IllegalStateException("PDF not created"); // PdfUtils 已吞下异常
                        }
                        //保存生成的pdf文件
                        PdfUtils.setCurrentOCRFiles(file, null);
                        // Called on the worker before finish is posted, so the result is already
                        // set when the activity closes.
                        activity.setResult(Activity.RESULT_OK, new Intent());
                        // Copied to a final local so the UI runnable can recycle the bitmap drawn
                        // for the PDF.
                        final Bitmap pdfBitmap = beforePdf;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                                BitmapUtils.recycleBitmap(scannedImageView); // 先从界面取下，再回收
                                BitmapUtils.recycleBitmap(pdfBitmap);
                                BitmapUtils.recycleBitmap(transformed);
                                BitmapUtils.recycleBitmap(original);
                                BitmapUtils.recycleBitmap(transformed);
                                activity.finish();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure, including the null-file case above, keeps the screen open
                        // with a toast, so the user can press save again with the same bitmaps.
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                                Toast.makeText(activity, R.string.toast_string_data_handle_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Uses the loading view inside the layout instead of a separate dialog window.
     */
    protected void showProgressDialog(String message) {
        loading_view.show(message);
    }

    protected void dismissDialog() {
        loading_view.hide();
    }

    /**
     * Asks the user to confirm discarding the scan. It returns early while an earlier dialog is
     * still showing.
     */
    private void showBackDialog() {
        if (null != mDialog && mDialog.isShowing()) {
            return;
        }
        mDialog = new MtgUIDialog(getActivity(), R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
        // Outside touches here, and the back key below, are disabled, so only the two buttons
        // close the dialog.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTitle(getResources().getString(R.string.dialog_string_confirm_operation));
        mDialog.setShowMsg(getResources().getString(R.string.dialog_string_return_will_discard));
        mDialog.setFirstBtnText(getResources().getString(R.string.dialog_string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        // Recycles both bitmaps and finishes without calling setResult, unlike the save path.
        mDialog.setSecBtnText(getResources().getString(R.string.dialog_string_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                BitmapUtils.recycleBitmap(original);
                BitmapUtils.recycleBitmap(transformed);
                getActivity().finish();
            }
        });
        mDialog.setThridBtnText(null, null);
        mDialog.setCancelable(false);
        mDialog.show();
    }
}
