/*
 * Checks that UpdateUtil.checkUpdate calls its listener on the main thread only for a stored
 * AppVersion newer than the installed versionName. Versions are compared part by part, not as
 * text: with 1.9 installed, 1.8.5 and 1.9 are not offered, while of 1.10 and 1.9.1 only 1.10 is.
 */
package com.melmeno.scannerpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melmeno.scannerpro.data.bmob.AppVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

    private final List<AppVersion> offered = new ArrayList<>();

    private void saveVersion(String version) {
        AppVersion appVersion = new AppVersion();
        appVersion.setVersion(version);
        // The version is saved with no listener, and idling lets the save run before the next
        // check.
        appVersion.save(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void checkUpdate(Activity activity) {
        UpdateUtil.checkUpdate(activity, new UpdateUtil.OnCheckUpdateListener() {
            @Override
            public void onCHeckUpdate(AppVersion appVersion) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                offered.add(appVersion);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offersOnlyAVersionNewerThanTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the installed versionName to 1.9 through Robolectric's package manager shadow.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9";

        // With no versions stored, and then with only older or equal ones, nothing is offered.
        checkUpdate(activity);
        saveVersion("1.8.5");
        saveVersion("1.9");
        checkUpdate(activity);
        assertTrue(offered.isEmpty());

        saveVersion("1.10");
        saveVersion("1.9.1");
        checkUpdate(activity);
        assertEquals(1, offered.size());
        assertEquals("1.10", offered.get(0).getVersion());
    }
}
