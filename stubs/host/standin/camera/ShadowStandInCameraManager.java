/*
 * Camera stand-in (see CameraStandIn): Robolectric's CameraManager with the back camera always present.
 */
package standin.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.Arrays;

@Implements(CameraManager.class)
public class ShadowStandInCameraManager extends ShadowCameraManager {

    private void ensureBackCamera() throws CameraAccessException {
        if (!Arrays.asList(super.getCameraIdList()).contains(CameraStandIn.BACK_CAMERA_ID)) {
            addCamera(CameraStandIn.BACK_CAMERA_ID, CameraStandIn.backCameraCharacteristics());
        }
    }

    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        ensureBackCamera();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        try {
            ensureBackCamera();
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        return super.getCameraCharacteristics(cameraId);
    }
}
