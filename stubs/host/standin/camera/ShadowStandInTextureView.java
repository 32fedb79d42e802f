/*
 * Camera stand-in (see CameraStandIn): Robolectric draws no hardware layers, so a TextureView never gets its
 * SurfaceTexture. Here it gets one once it is attached to a window, and its listener hears of it as on a device.
 */
package standin.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowStandInTextureView extends ShadowTextureView {

    @RealObject
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, textureView).onAttachedToWindow();
        textureView.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture != null || !textureView.isAttachedToWindow()) return;
                surfaceTexture = new SurfaceTexture(false);
                TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(surfaceTexture, textureView.getWidth(), textureView.getHeight());
                }
            }
        });
    }

    @Implementation
    protected boolean isAvailable() {
        return surfaceTexture != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
