/*
 * Holds one shared record of a camera's JPEG output sizes and the chosen preview size.
 * initCameraResolution has to run first: it takes the first camera that is not front-facing and
 * stores its sizes sorted largest first. It then computes a recommended size and restores the
 * user's saved choice. The filter and lookup methods read that stored list, which is empty before
 * initialization.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.scanlibrary.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Camera2ResolutionUtil {

    /**
     * Guards initCameraResolution so its work runs once; it is cleared only when camera access
     * throws, which allows a later call to retry.
     */
    private boolean mInitialized = false;
    private static final int WIDTH = 2880;
    private static final int HEIGHT = 5120;
    // 本地缓存全局变量
    private List<Size> cameraSizeList = new ArrayList<>();
    private Size previewSize;
    public Size previewSizeRecommend;
    public String cameraId;

    /**
     * Replaces the size chosen at initialization; this class does not write it back to
     * SharedPreferences.
     */
    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    private static Camera2ResolutionUtil mInstance = new Camera2ResolutionUtil();

    private Camera2ResolutionUtil() {
    }

    public static Camera2ResolutionUtil getInstance() {
        return mInstance;
    }

    public void initCameraResolution(Context mContext) {
        if (!mInitialized) {
            mInitialized = true;

            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            String[] ids;
            try {
                ids = manager.getCameraIdList();
                // The loop breaks at the first camera that is not front-facing, so only that
                // camera's sizes and id are kept.
                for (String id : ids) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    // 跳过前置摄像头
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                    // 获取可选照片分辨率集合
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] cameraSizes = map.getOutputSizes(ImageFormat.JPEG);
                    cameraSizeList = Arrays.asList(cameraSizes);
                    // 以尺寸大小 降序排列
                    Collections.sort(cameraSizeList, new Comparator<Size>() {
                        // Orders by width descending, then by height descending; e.g. 4000x3000,
                        // then 4000x2250, then 3840x2160.
                        public int compare(Size a, Size b) {
                            if (a.getWidth() > b.getWidth()) {
                                return -1;
                            } else if (a.getWidth() == b.getWidth()) {
                                if (a.getHeight() > b.getHeight()) {
                                    return -1;
                                } else if (a.getHeight() == b.getHeight()) {
                                    return 0;
                                }
                            }
                            return 1;
                        }
                    });
                    // 获取最优尺寸
                    previewSizeRecommend = getOptimalSizeLess4K();
                    // 读取用户所选分辨率
                    String select_resolution = SharedPreferencesUtil.getString(mContext, "LOCAL_SP_DEFAULT_PREVIEW_SIZE_INFO", "");
                    // The saved value is read as "width_height", e.g. "1920_1080"; a pair this
                    // camera does not offer falls back to the recommended size inside findSize.
                    if (TextUtils.isEmpty(select_resolution)) {
                        previewSize = previewSizeRecommend;
                    } else {
                        String[] size = select_resolution.split("_");
                        previewSize = findSize(Integer.valueOf(size[0]), Integer.valueOf(size[1]));
                    }
                    cameraId = id;
                    Log.d("SSQQLL", "获取到最优相机尺寸分辨率 previewSize width = " + previewSizeRecommend.getWidth() + ", height = " + previewSizeRecommend.getHeight());
                    break;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                mInitialized = false;
            }
        }
    }

    // 获取5k以内的分辨率
    public List<Size> getfilteredPreview5KSizeList() {
        List<Size> filteredSizeList = new ArrayList<>();
        for (Size size : cameraSizeList) {
            if (size.getWidth() == size.getHeight()) continue;
            // 14,745,600 is 5120 x 2880, the product of the HEIGHT and WIDTH constants; square
            // sizes and larger areas are dropped, and the descending order is kept.
            if(size.getWidth() * size.getHeight() > 14745600){
                continue;
            }
            filteredSizeList.add(size);
        }
        return filteredSizeList;
    }

    // 获取4k以内的分辨率
    public List<Size> getfilteredPreview4KSizeList() {
        List<Size> filteredSizeList = new ArrayList<>();
        for (Size size : cameraSizeList) {
            if (size.getWidth() == size.getHeight()) continue;
            // 8,294,400 is 3840 x 2160, so only non-square sizes up to that area remain, in the
            // stored descending order.
            if(size.getWidth() * size.getHeight() > 8294400){
                continue;
            }
            filteredSizeList.add(size);
        }
        return filteredSizeList;
    }

    /**
     * Returns the stored Size with exactly this width and height, else previewSizeRecommend.
     */
    private Size findSize(int width, int height) {
        for (Size previewSize : cameraSizeList) {
            if (width == previewSize.getWidth() && height == previewSize.getHeight()) {
                return previewSize;
            }
        }
        return previewSizeRecommend;
    }

    /**
     * Picks the largest-area size from the 4K-filtered list, e.g. 3840x2160 over 1920x1080;
     * Collections.max throws NoSuchElementException on an empty list, so the camera must offer at
     * least one non-square size within 8,294,400 pixels.
     */
    private Size getOptimalSizeLess4K() {
        return Collections.max(getfilteredPreview4KSizeList(),
                new Comparator<Size>() {
                    @Override
                    public int compare(Size size1, Size size2) {
                        return Long.signum(size1.getWidth() * size1.getHeight() - size2.getWidth() * size2.getHeight());
                    }
                });
    }

}
