package com.melmeno.scannerpro.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import standin.camera.CameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class Camera2ManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void takePictureReturnsTheNamedPictureAndPreviewRestarts() throws Exception {
        Bitmap scene = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(scene).drawRect(20, 30, 150, 120, paint);
        File picture = folder.newFile("scene.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        CameraStandIn.setPictureFile(picture);

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        AutoFitTextureView textureView = new AutoFitTextureView(activity);
        ImageView focusView = new ImageView(activity);
        root.addView(textureView, new FrameLayout.LayoutParams(480, 640));
        root.addView(focusView);
        activity.setContentView(root);
        final Camera2Manager manager = new Camera2Manager(activity, textureView, focusView);
        manager.onResume();
        waitFor("the preview session", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(manager, "mCaptureSession") != null;
            }
        });

        final AtomicReference<Bitmap> taken = new AtomicReference<>();
        final AtomicInteger degree = new AtomicInteger(-1);
        manager.takePicture(new Camera2Manager.TakePictureCallback() {
            @Override
            public void onTakePicture(Bitmap bitmap, int jpegDegree) {
                degree.set(jpegDegree);
                taken.set(bitmap);
            }
        });
        waitFor("the picture", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return degree.get() >= 0;
            }
        });
        assertNotNull(taken.get());
        assertTrue(taken.get().sameAs(BitmapFactory.decodeFile(picture.getAbsolutePath())));
        assertEquals(0, degree.get());

        manager.startRepeatingPreviewByTakePhoto();
        manager.onPause();
        assertFalse(manager.closeFlash());
        manager.onDestroy();
    }
}
