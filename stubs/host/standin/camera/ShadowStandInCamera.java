/*
 * Camera stand-in (see CameraStandIn) for the legacy android.hardware.Camera: a back camera (id 0) and a front
 * camera (id 1), both upright (orientation 0) unless a test added its own camera infos, whose takePicture hands the
 * JPEG callback the camera's JPEG.
 */
package standin.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    private static void ensureCameras() {
        Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
        if (!cameras.isEmpty()) return;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 0;
        addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 0;
        addCameraInfo(1, front);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        ensureCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        ensureCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // All callbacks run at once on the calling thread, before takePicture returns, unlike a
        // device camera, which calls them later; raw and postview always get null data.
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (postview != null) postview.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(CameraStandIn.jpegBytes(), camera);
    }
}
