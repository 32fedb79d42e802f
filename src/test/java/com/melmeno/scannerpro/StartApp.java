/*
 * Launches the app's launcher activity under Robolectric and follows, as Android would, each
 * activity that finishes during start to the one it started, until a screen stays open. It then
 * prints that screen's visible texts and draws its decor view into a PNG. CloudServer is started
 * first. When start.pastGuide is true, IS_SHOWED_USER_GUIDE is stored before the launch intent is
 * resolved.
 */
package com.melmeno.scannerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scanlibrary.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.cloud.CloudServer;

/**
 * Starts the app under Robolectric, its host here, as a user starts it from the launcher:
 * mvn -q test -Dtest=StartApp                        (first start: the guide pages)
 * mvn -q test -Dtest=StartApp -Dstart.pastGuide=true (the guide was shown before: the home page)
 * Prints the texts on the screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property and is false when it is unset, so a plain
        // run leaves the stored flag alone.
        if (Boolean.getBoolean("start.pastGuide")) {
            SharedPreferencesUtil.putBoolean(app, "IS_SHOWED_USER_GUIDE", true);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + intent.getComponent().getClassName());
        Activity activity = null;
        // follow the screens the app opens at start, as Android would
        while (intent != null) {
            // setup() takes the activity through create, start and resume. Idling the main looper
            // then runs the tasks due now, so a screen that finishes or starts another from a
            // posted task is caught by the check below.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            activity = controller.get();
            // A screen that finished itself hands over to the intent it started; a screen still
            // open ends the loop and is the one reported. A finishing screen that started nothing
            // also ends the loop.
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        System.out.println("screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view is sized from the configured qualifiers, 400 by 760 dp at xhdpi's 2 px
        // per dp. createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved: " + png.getAbsolutePath());
    }

    /**
     * Skips any view that is not VISIBLE along with its whole subtree. It prints each non-empty
     * TextView text, buttons and edit fields included, indented by two spaces, and recurses
     * depth-first through ViewGroup children in child order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
