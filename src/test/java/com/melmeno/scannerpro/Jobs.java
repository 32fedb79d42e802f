package com.melmeno.scannerpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melmeno.scannerpro.util.CommonUtils;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.PdfUtils;
import com.scanlibrary.util.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.shadows.ShadowPrintManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the job tests do as a user and as the system: start the app, click, wait, answer started screens.
 */
public class Jobs {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The home page, as the launcher opens it once the guide was shown, with the permissions granted. */
    public static MainActivity home() {
        // Resets the sharing cache, printing and storage before anything runs, so no state from
        // the previous test leaks in.
        newApp();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These flags skip the guide and tip screens, so the start lands on the home page.
        SharedPreferencesUtil.putBoolean(app(), "IS_SHOWED_USER_GUIDE", true);
        SharedPreferencesUtil.putBoolean(app(), "IS_SHOWED_FEEDBACK_TIPS", true);
        SharedPreferencesUtil.putBoolean(app(), "IS_SHOWED_OCR_SCAN_GUIDE", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return home;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitUntil(Callable<Boolean> condition) {
        // Gives up after 60 s. Each 10 ms poll idles the main looper, so results that other
        // threads posted get to run.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs whatever the last step posted after the condition came true.
        idle();
    }

    /** A user's tap: the app drops taps closer than 700 ms (CommonUtils.isFastClick), a user waits that long. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        click(view);
    }

    public static void click(View view) {
        // Clears the fast-click timestamp, so back-to-back taps in one test are not dropped as
        // double taps.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        view.performClick();
        idle();
    }

    /** The next screen the app started (null if none). */
    public static Intent next() {
        idle();
        // getNextStartedActivity removes the intent from the queue. Each started screen is handed
        // out once.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the screen of a started Intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        assertNotNull("no screen was started", intent);
        try {
            // The intent must be explicit. A missing component makes getComponent() null.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers a screen's startActivityForResult (a system picker or another screen of the app). */
    public static void answer(Activity activity, Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** A photographed page: a white sheet with black lines of text on a grey table, saved as JPEG. */
    public static File page(String name, String... lines) {
        // A 900x1200 picture with a 100 px grey border around a 700x1000 white sheet. Text lines
        // start at y=220 and are 80 px apart.
        Bitmap bitmap = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 90, 90));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(100, 100, 800, 1100, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 150, 220 + i * 80, paint);
        }
        File file = new File(app().getCacheDir(), name + ".jpg");
        BitmapUtils.saveBitmapToLocal(file.getPath(), bitmap);
        return file;
    }

    /** A PDF of the app's own making (PdfUtils) in the library, one photographed page per picture. */
    public static File pdf(String name, int pages, long modified) {
        List<String> pictures = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            // Each page's text names its PDF and one-based page, e.g. "doc page 1".
            pictures.add(page(name + i, name + " page " + (i + 1)).getPath());
        }
        File file = PdfUtils.mergePdfByJpegFiles(pictures, name);
        // Replaces the current time with the caller's modification time, for screens that sort or
        // show files by date.
        file.setLastModified(modified);
        return file;
    }

    /** The view of a list's item, laid out as the screen shows it. */
    public static View item(RecyclerView list, int position) {
        // 20000 px of height lets every item be laid out. Otherwise
        // findViewHolderForAdapterPosition returns null for items off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next screen the app starts, waiting for work in the background to start it. */
    public static Intent started() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in the queue for next() to take.
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        return next();
    }

    /**
     * The host's storage as on a phone, for sharing files: FileProvider keeps the folders of its paths in a static
     * cache (each test's app has new folders), and Robolectric's external storage is not the gallery's parent;
     * and nothing printed yet.
     */
    public static void newApp() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        ShadowPrintManager.reset();
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
    }

    /** The gallery (MediaStore, which Robolectric lacks): the bytes the screen writes into the next picture it adds. */
    public static ByteArrayOutputStream galleryPicture(Activity activity) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        return out;
    }

    /** Waits for the camera's preview session (Camera2Manager) and taps the screen's shutter, R.id.iv_camera_take. */
    public static void takePhoto(final Activity camera) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A tap before the capture session exists would have no preview session to take
                // the picture from.
                return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "camera2Manager"), "mCaptureSession") != null;
            }
        });
        click(camera, R.id.iv_camera_take);
    }

    /** Waits until the screen has finished (its work on another thread ends in finish()). */
    public static void untilFinished(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing() becomes true once finish() is called, before the screen is
                // destroyed.
                return activity.isFinishing();
            }
        });
    }

    /** The screen redrawn as the system does (while it closes, too): a picture on it that was recycled fails. */
    public static void draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        // Drawing into a throwaway bitmap runs every view's onDraw. A recycled bitmap on screen
        // throws here.
        screen.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** A view of the dialog shown last (its buttons, its message). */
    public static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }
}
