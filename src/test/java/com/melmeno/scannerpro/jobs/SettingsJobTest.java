/*
 * Robolectric tests that drive the settings screen, the feedback form and the update dialog
 * through the real activities, then check what each choice does to later screens, to the cloud
 * store and to files on disk. Each test starts from the home page through the Jobs helpers, clicks
 * views by id and opens the intent that click started; background work is awaited with waitUntil
 * or run with idle. The two update tests serve the APK from a local HttpServer, store an
 * AppVersion whose URL points at it, and always stop the server in finally. freshProcess runs
 * before and after every test, so state kept in a singleton and a static cache does not leak from
 * one test into the next.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.idle;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.media.ImageReader;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.bmob.AppVersion;
import com.melmeno.scannerpro.data.bmob.UserFeedback;
import com.melmeno.scannerpro.dialog.UpdateDialog;
import com.melmeno.scannerpro.scan.CameraResultActivity;
import com.melmeno.scannerpro.util.Camera2ResolutionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.camera.CameraStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

/** The settings page, feedback and the app's own update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /** What a new process starts without: the resolution read once, FileProvider's roots in another test's folder. */
    @Before
    @After
    public void freshProcess() {
        // With the flag cleared, Camera2ResolutionUtil reads the resolution again on its next use,
        // as a new process would; without this a resolution chosen in another test would stay in
        // effect.
        ReflectionHelpers.setField(Camera2ResolutionUtil.getInstance(), "mInitialized", false);
        // FileProvider caches its path roots per authority in sCache; roots built under another
        // test's folders would give the wrong install URI here.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Opens Settings from the home page's settings button and returns the activity that click
     * started.
     */
    private static Activity settings(MainActivity home) {
        click(home, R.id.settingButton);
        return open(next());
    }

    /**
     * In Settings the user makes A4 the default page size and picks the camera resolution 1280x960; at the next
     * start the document camera takes pictures of that size and the result page offers A4 first.
     */
    @Test
    public void a4AndCameraResolutionAreUsedByTheScan() {
        CameraStandIn.setPictureFile(null); // a grey scene
        Activity settings = settings(Jobs.home());
        click(settings, R.id.cb_a4_size_default);
        click(settings, R.id.ll_camera_resolution);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = chooser.getListView();
        // Clicks each item whose text is exactly "1280x960"; if no item matches, nothing is chosen
        // and the check on tv_camera_resolution below fails.
        for (int i = 0; i < items.getCount(); i++) {
            if ("1280x960".equals(items.getItemAtPosition(i).toString())) {
                shadowOf(chooser).clickOnItem(i);
            }
        }
        // Runs the queued main-looper work, so the chosen item reaches the settings views before
        // they are read.
        idle();
        assertEquals("1280x960", ((TextView) settings.findViewById(R.id.tv_camera_resolution)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_a4_size_default)).isChecked());

        // Cleared again so that opening the camera reads the resolution saved just now, not a
        // value kept from an earlier read.
        ReflectionHelpers.setField(Camera2ResolutionUtil.getInstance(), "mInitialized", false);
        click(Jobs.home(), R.id.cameraButton);
        final Activity camera = open(next());
        final Object manager = ReflectionHelpers.getField(camera, "camera2Manager");
        // mImageReader is only read once mCaptureSession is set, since the session is what the
        // test waits for before sizing is checked.
        Jobs.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(manager, "mCaptureSession") != null;
            }
        });
        ImageReader reader = ReflectionHelpers.getField(manager, "mImageReader");
        assertEquals(1280, reader.getWidth());
        assertEquals(960, reader.getHeight());

        // Takes the picture, waits for the crop layout, confirms it and waits for the camera to
        // finish; the next started intent is then the result screen.
        click(camera, R.id.iv_camera_take);
        Jobs.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.findViewById(R.id.ll_crop_layout).isShown();
            }
        });
        click(camera, R.id.scanButtonOk);
        Jobs.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isFinishing();
            }
        });
        Activity result = open(next());
        assertEquals(CameraResultActivity.class, result.getClass());
        // The A4 radio button being checked shows that the Settings default reached the result
        // page.
        assertTrue(((RadioButton) result.findViewById(R.id.radioButtonA4Size)).isChecked());
    }

    /** Settings → feedback: an empty text is refused; a typed one is kept in the cloud with its type. */
    @Test
    public void sendFeedback() {
        click(settings(Jobs.home()), R.id.tv_feedback);
        Activity feedback = open(next());
        // Submitting with no text must only show the empty-text toast, without finishing the
        // screen.
        click(feedback, R.id.btn_submit);
        assertEquals(feedback.getString(R.string.toast_string_feedback_empty), ShadowToast.getTextOfLatestToast());
        click(feedback, R.id.rb_feedback_problem);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("表格识别太慢");
        click(feedback, R.id.btn_submit);
        assertEquals(feedback.getString(R.string.toast_string_feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        // Queries every stored UserFeedback; the listener copies the list into kept, and idle lets
        // the callback run before the size is checked.
        final List<UserFeedback> kept = new ArrayList<>();
        new BmobQuery<UserFeedback>().findObjects(new FindListener<UserFeedback>() {
            @Override
            public void done(List<UserFeedback> list, BmobException e) {
                kept.addAll(list);
            }
        });
        idle();
        // Exactly one record: the earlier empty submit stored nothing.
        assertEquals(1, kept.size());
        assertEquals("表格识别太慢", kept.get(0).getFeedback());
        // The stored type equals the radio button's visible label, so the type is kept as that
        // label text.
        assertEquals(((RadioButton) feedback.findViewById(R.id.rb_feedback_problem)).getText().toString(),
                kept.get(0).getFeedbackType());
    }

    /**
     * A version newer than the app's (1.0.0) in the cloud is offered by UpdateDialog at the start; "update"
     * downloads its APK (served here by this machine), asks the system to install it and closes the home page.
     */
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // A 5000-byte body of one repeated value, so the downloaded file can be compared byte for
        // byte.
        final byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, read back with getAddress().getPort() to build
        // the APK URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/camscan.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The content length is the APK's length, the whole body is written, and close
                // ends the exchange.
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
                exchange.close();
            }
        });
        server.start();
        try {
            AppVersion version = new AppVersion();
            version.setVersion("1.1.0");
            // update_log and android_url are set through reflection; the version string goes
            // through its setter.
            ReflectionHelpers.setField(version, "update_log", "更快的扫描");
            ReflectionHelpers.setField(version, "android_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/camscan.apk");
            // save(null) stores the version without a callback; idle runs the queued work so the
            // record exists before the home page checks for updates.
            version.save(null);
            idle();

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage
            final MainActivity home = Jobs.home();
            Dialog update = ShadowDialog.getLatestDialog();
            assertTrue(update instanceof UpdateDialog);
            assertTrue(((TextView) update.findViewById(R.id.dialog_title)).getText().toString().endsWith("1.1.0"));
            assertEquals("更快的扫描", ((TextView) update.findViewById(R.id.tv_update_log)).getText().toString());
            assertEquals(View.VISIBLE, update.findViewById(R.id.btn_cancel).getVisibility());
            click(update.findViewById(R.id.btn_confirm));
            // The home page finishing marks that the download ended and the install was asked for;
            // only then is the install intent read.
            Jobs.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return home.isFinishing();
                }
            });
            Intent install = next();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is handed over as a content URI under the app's FileProvider authority, not
            // as a file URI.
            assertEquals("com.melmeno.scannerpro.provider", install.getData().getAuthority());
            // The download goes under the app's external Downloads folder, with the version in the
            // file name, e.g. camscan_1.1.0.apk for 1.1.0.
            File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "camscan_scannerpro/update/camscan_1.1.0.apk");
            assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The APK's download fails, by a server error and then cut short by the server: each time the download
     * dialog closes with the failure message, and no APK is kept or installed.
     */
    @Test
    public void failedApkDownloadIsSaidAndNotKept() throws Exception {
        // requests counts calls: the first answers 500 with no body (-1); the second announces
        // 5000 bytes, sends 2000 and closes, cutting the download short.
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/camscan.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (requests[0]++ == 0) {
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    exchange.sendResponseHeaders(200, 5000);
                    exchange.getResponseBody().write(new byte[2000]);
                }
                exchange.close();
            }
        });
        server.start();
        try {
            AppVersion version = new AppVersion();
            version.setVersion("1.1.0");
            ReflectionHelpers.setField(version, "android_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/camscan.apk");
            version.save(null);
            idle();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Two rounds, each with a fresh home page showing the dialog; the toast count awaited
            // equals the round number, so each failure adds exactly one toast.
            for (int i = 1; i <= 2; i++) {
                final int failures = i;
                MainActivity home = Jobs.home();
                click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
                Jobs.waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return ShadowToast.shownToastCount() == failures;
                    }
                });
                // Both failures, the server error and the short body, give the same message.
                assertEquals("无法下载安装文件，请检查SD卡是否挂载", ShadowToast.getTextOfLatestToast());
                // A failed download leaves the home page open, unlike the successful one.
                assertFalse(home.isFinishing());
            }
            // No intent was started after either failure, so no install was asked for, and no
            // partial file is left at the download path.
            assertNull(next());
            assertFalse(new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "camscan_scannerpro/update/camscan_1.1.0.apk").exists());
        } finally {
            server.stop(0);
        }
    }
}
