/*
 * A Robolectric test launches the app twice through the package's launcher intent. The first
 * launch shows the guide pager, whose start button appears only on the last page and opens
 * MainActivity. The second launch expects the guide screen to finish at once and forward to
 * MainActivity.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide pages at the first start, the home page at the next. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    @Test
    public void guideOnceThenHome() {
        // The launcher intent comes from the package manager, so the test starts whichever
        // activity is declared as the app's entry point.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity guide = open(launcher);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_vp);
        assertEquals(View.GONE, guide.findViewById(R.id.btn_start).getVisibility());
        // Going to the last page, at index count − 1, is what makes the start button visible.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_start).getVisibility());
        click(guide, R.id.btn_start);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // By the second launch the guide has already been seen, so the screen finishes at once and
        // only forwards to MainActivity.
        Activity again = open(launcher);
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }
}
