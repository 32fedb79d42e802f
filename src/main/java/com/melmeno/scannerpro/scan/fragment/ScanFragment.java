/*
 * Lets the user adjust a crop over the host scanner's bitmap, then either hands the cropped image
 * back to the scanner or runs OCR on it, depending on the scan mode flags in ScanConstants.
 * onAttach binds the IScanner host. onCreateView wires the views before initData loads the bitmap,
 * and closes the screen at once if there is none. Both paths crop on a background thread and post
 * view work back through the activity captured beforehand. The OCR path saves a reduced JPG and a
 * full-size image, recognizes the full-size one, stores the text as a TXT linked to the JPG, and
 * on failure deletes the JPG before finishing.
 */
package com.melmeno.scannerpro.scan.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.scanlibrary.data.OCRJsonObject;
import com.scanlibrary.data.ScanConstants;
import com.scanlibrary.listener.IScanner;
import com.scanlibrary.ocr.OCRManager;
import com.scanlibrary.ui.view.MtgUIDialog;
import com.scanlibrary.ui.view.ScannerLoadingView;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.JPGUtil;
import com.scanlibrary.util.OCRUtils;
import com.scanlibrary.util.PdfUtils;
import com.melmeno.scannerpro.R;

import java.io.File;

import me.pqpo.smartcropperlib.view.CropImageView;

public class ScanFragment extends Fragment {

	private View view;
	private TextView scanButtonPdf;
	private View cancelButton;
	private CropImageView ivCrop;
	private IScanner scanner;
	/**
	 * Bitmap from the scanner shown in the crop view. It is recycled once cropping is done or the
	 * scan is discarded.
	 */
	private Bitmap original;
	private ScannerLoadingView loading_view;
	private MtgUIDialog mDialog;
	private TextView scanButtonOcr;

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
		this.view = inflater.inflate(R.layout.fragment_scan, null);
		initView();
		// Runs after initView because it needs ivCrop.
		initData();
		return view;
	}

	private void initData() {
		// A null or recycled bitmap cannot be cropped, so the screen closes with a toast. The
		// return is needed because finish does not stop this method.
		if (scanner.getBitmap() == null || scanner.getBitmap().isRecycled()) {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_string_data_handle_failed), Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}
		original = scanner.getBitmap();
		ivCrop.setImageToCrop(original);
	}

	private void initView() {
		cancelButton = view.findViewById(R.id.cancelButton);
		ivCrop = (CropImageView) view.findViewById(R.id.iv_crop);
		loading_view = (ScannerLoadingView) view.findViewById(R.id.loading_view);
		scanButtonOcr = (TextView) view.findViewById(R.id.scanButtonOcr);

		scanButtonOcr.setOnClickListener(new ScanButtonOcrClickListener());

		scanButtonPdf = (TextView) view.findViewById(R.id.scanButtonPdf);
		scanButtonPdf.setOnClickListener(new ScanButtonClickListener());
		// Exactly one button is shown: OCR when either the camera or the media scan mode is OCR,
		// PDF otherwise.
		scanButtonOcr.setVisibility(ScanConstants.isCameraScanModeOCR() || ScanConstants.isIsMediaScanModeOCR()? View.VISIBLE : View.GONE);
		scanButtonPdf.setVisibility(ScanConstants.isCameraScanModeOCR() || ScanConstants.isIsMediaScanModeOCR()? View.GONE : View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBackDialog();
			}
		});
	}

	/**
	 * 进行OCR操作
	 */
	private class ScanButtonOcrClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startScanAsOcrThread();
		}
	}

	/**
	 * 裁剪并完成扫描
	 */
	private class ScanButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startScanAsPdfThread();
		}
	}

	private void startScanAsOcrThread() {
		showProgressDialog(getString(R.string.scanning_ocr));
		final Activity activity = getActivity(); // 线程结束时片段可能已脱离界面
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ivCrop.crop();
				//回收旧的bitmap对象
				BitmapUtils.recycleBitmap(original);
				// original is reused to hold the OCR-sized copy. If scaleByOcrSize returns the
				// cropped bitmap itself, the check below keeps it from being recycled.
				original = BitmapUtils.scaleByOcrSize(bitmap);
				// This 0.35-scaled copy is what is stored as the JPG, e.g. a 2000x3000 image
				// becomes about 700x1050.
				Bitmap scaledBitmap = BitmapUtils.scaleBitmap(original, 0.35f);
				if (original != bitmap) {
					BitmapUtils.recycleBitmap(bitmap);
				}
				//生成文件并保存到本地
				final String fileName = FileUtils.createDocFileNameByTimestamp();
				final File jpgFile = JPGUtil.imgTransformJpg(scaledBitmap, fileName);
				final File ocrOriginalImage = OCRUtils.saveOcrOriginalImageToLocal(original, fileName);
				// Both bitmaps are recycled once written, before recognition starts, because only
				// the saved files are used from here on.
				BitmapUtils.recycleBitmap(original);
				BitmapUtils.recycleBitmap(scaledBitmap);
				// If either file is missing, the OCR call is skipped and the screen closes with a
				// failure toast.
				if(jpgFile == null || ocrOriginalImage == null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, activity.getResources().
									getString(R.string.toast_string_ocr_recognize_failed), Toast.LENGTH_SHORT).show();
							dismissDialog();
							activity.finish();
						}
					});
					return;
				}
				// The full-size saved image is sent for recognition, not the reduced JPG.
				OCRManager.recognizeGeneralBasic(activity, ocrOriginalImage, new OCRManager.OCRCallBack() {
					@Override
					public void succeed(String json) {
						try {
							Gson gson = new Gson();
							OCRJsonObject ocrJsonObject = gson.fromJson(json, OCRJsonObject.class);
							String string = ocrJsonObject.getString();
							Log.d("ScaFragment", "OCR Result = " + string);
							// 把string存储为txt文件，同时关联生成的jpg文件
							File txtFile = PdfUtils.textTransformTxtFile(string, fileName);
							OCRUtils.setCurrentOCRTxtFiles(txtFile, jpgFile);
							//返回OCR识别完成的结果
							Intent intent = new Intent();
							intent.putExtra("scannedResultOCR", true);
							// The scannedResultOCR extra tells the caller that text files, not a
							// PDF, were produced.
							activity.setResult(Activity.RESULT_OK, intent);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissDialog();
									activity.finish();
								}
							});
						}catch (Exception e) {
							e.printStackTrace();
							FileUtils.deleteFile(jpgFile);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, activity.getResources().
											getString(R.string.toast_string_ocr_recognize_failed), Toast.LENGTH_SHORT).show();
									dismissDialog();
									activity.finish();
								}
							});
						}
					}
					@Override
					public void failed(String error) {
						Log.e("ScaFragment", "OCR error = " + error);
						// Recognition errors clean up the same way as parse errors: delete the
						// JPG, show a toast and finish.
						FileUtils.deleteFile(jpgFile);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, activity.getResources().
										getString(R.string.toast_string_ocr_recognize_failed), Toast.LENGTH_SHORT).show();
								dismissDialog();
								activity.finish();
							}
						});
					}
				});
			}
		}).start();
	}

	/**
	 * Hands the cropped bitmap to the scanner through onScanFinish, which is called on the worker
	 * thread, and only cleans up here afterwards.
	 */
	private void startScanAsPdfThread() {
		showProgressDialog(getString(R.string.scanning));
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ivCrop.crop();
				scanner.onScanFinish(bitmap);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						// Runs after onScanFinish returns, so the source bitmap and the crop
						// view's bitmap are recycled only once the crop has been handed over.
						BitmapUtils.recycleBitmap(original);
						BitmapUtils.recycleBitmap(ivCrop);
					}
				});
			}
		}).start();
	}

	private void showErrorToast() {
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cantCrop), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 展示loading
	 */
	protected void showProgressDialog(String message) {
		loading_view.show(message);
	}

	/**
	 * 隐藏loading
	 */
	protected void dismissDialog() {
		loading_view.hide();
	}

	/**
	 * Same confirmation as the result screen. Confirming recycles the source bitmap and the crop
	 * view's bitmap before finishing.
	 */
	private void showBackDialog() {
		if (null != mDialog && mDialog.isShowing()) {
			return;
		}
		mDialog = new MtgUIDialog(getActivity(), R.style.mtgui_custom_dialog_with_70Opaque_dark_bg);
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
				BitmapUtils.recycleBitmap(original);
				BitmapUtils.recycleBitmap(ivCrop);
				getActivity().finish();
			}
		});
		mDialog.setThridBtnText(null, null);
		mDialog.setCancelable(false);
		mDialog.show();
	}
}
