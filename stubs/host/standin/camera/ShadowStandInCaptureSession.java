/*
 * Camera stand-in (see CameraStandIn): a capture session whose capture requests put the camera's JPEG into every
 * JPEG ImageReader they target, the way the camera service fills the reader.
 */
package standin.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(CameraCaptureSessionImpl.class)
public class ShadowStandInCaptureSession extends ShadowCameraCaptureSessionImpl {

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        for (Surface surface : request.getTargets()) {
            ShadowStandInImageReader reader = ShadowStandInImageReader.forSurface(surface);
            if (reader != null && reader.isJpeg()) {
                reader.queueImage(CameraStandIn.jpegBytes());
            }
        }
        return super.capture(request, callback, handler);
    }

    @Implementation
    protected void stopRepeating() {
    }
}
