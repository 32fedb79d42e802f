/*
 * Camera stand-in (see CameraStandIn): an ImageReader that hands out the JPEGs the stand-in camera queues, as
 * images with one plane holding the JPEG bytes, and tells its listener as the real reader does.
 */
package standin.camera;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ImageReader.class)
public class ShadowStandInImageReader extends ShadowImageReader {

    private static final Map<Surface, ShadowStandInImageReader> READERS =
            Collections.synchronizedMap(new WeakHashMap<Surface, ShadowStandInImageReader>());

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<byte[]> jpegs = new ArrayDeque<>();

    static ShadowStandInImageReader forSurface(Surface surface) {
        return READERS.get(surface);
    }

    boolean isJpeg() {
        return CameraStandIn.isJpeg(reader.getImageFormat());
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, this);
        return surface;
    }

    void queueImage(byte[] jpeg) {
        synchronized (jpegs) {
            jpegs.add(jpeg);
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    /**
     * Images are handed out with no maxImages limit, where the real ImageReader throws
     * IllegalStateException once that many acquired images are still open.
     */
    @Implementation
    protected Image acquireNextImage() {
        synchronized (jpegs) {
            byte[] jpeg = jpegs.poll();
            return jpeg == null ? null : new JpegImage(jpeg, reader.getWidth(), reader.getHeight());
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (jpegs) {
            byte[] jpeg = null;
            while (!jpegs.isEmpty()) {
                jpeg = jpegs.poll();
            }
            return jpeg == null ? null : new JpegImage(jpeg, reader.getWidth(), reader.getHeight());
        }
    }

    private static class JpegImage extends Image {
        private final int width, height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        JpegImage(byte[] jpeg, int width, int height) {
            this.width = width;
            this.height = height;
            final ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * close frees nothing and the image stays usable, unlike a real Image, whose methods throw
         * IllegalStateException after close.
         */
        @Override
        public void close() {
        }
    }
}
