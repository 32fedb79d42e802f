/*
 * Stand-in for the phone's camera hardware, which this host lacks. The shadows in this package give the app a back
 * camera (Camera2 and the legacy android.hardware.Camera) whose still capture is the JPEG of the picture file named
 * here: by setPictureFile(File) from a test, or by the system property "scannerpro.camera.picture" from the start
 * command. A picture that is not a JPEG is re-encoded as one. With no picture named the camera sees a plain grey
 * 1280x960 scene.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class CameraStandIn {

    public static final String BACK_CAMERA_ID = "0";
    public static final String PICTURE_PROPERTY = "scannerpro.camera.picture";

    /** HAL formats that StreamConfigurationMap keeps: BLOB is JPEG, IMPLEMENTATION_DEFINED is a preview surface. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static final long FRAME_DURATION_NS = 33333333L;

    private static File sPictureFile;

    public static synchronized void setPictureFile(File file) {
        sPictureFile = file;
    }

    private static synchronized File pictureFile() {
        if (sPictureFile != null) return sPictureFile;
        String path = System.getProperty(PICTURE_PROPERTY);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** The JPEG the camera takes now. */
    public static byte[] jpegBytes() {
        File file = pictureFile();
        if (file == null) {
            Bitmap grey = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            grey.eraseColor(Color.GRAY);
            return compress(grey);
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
                return bytes;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IllegalStateException("not a picture: " + file);
            return compress(bitmap);
        } catch (IOException e) {
            throw new IllegalStateException("camera picture unreadable: " + file, e);
        }
    }

    private static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Sizes the camera offers: the picture's own and the common ones. */
    static List<Size> outputSizes() {
        Set<Size> sizes = new LinkedHashSet<>();
        File file = pictureFile();
        if (file != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                sizes.add(new Size(options.outWidth, options.outHeight));
            }
        }
        sizes.add(new Size(1920, 1080));
        sizes.add(new Size(1280, 960));
        sizes.add(new Size(1280, 720));
        sizes.add(new Size(640, 480));
        return new ArrayList<>(sizes);
    }

    /** The back camera's characteristics: facing back, sensor upright (0), a flash, JPEG and preview sizes. */
    static CameraCharacteristics backCameraCharacteristics() {
        List<Size> sizes = outputSizes();
        List<StreamConfiguration> configurations = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int format : new int[]{HAL_PIXEL_FORMAT_BLOB, HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED}) {
            for (Size size : sizes) {
                configurations.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(), false));
                durations.add(new StreamConfigurationDuration(format, size.getWidth(), size.getHeight(), FRAME_DURATION_NS));
            }
        }
        StreamConfigurationMap map = new StreamConfigurationMap(
                configurations.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);

        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        return characteristics;
    }

    static boolean isJpeg(int imageFormat) {
        return imageFormat == ImageFormat.JPEG;
    }
}
