/*
 * Robolectric tests drive the home screen through its first-run feedback tips and OCR guide, its
 * page tabs and its back-key handling, and separately check the privacy-consent dialog on a bare
 * activity. Both tests use the static helpers in Jobs to click views and to read the intent each
 * click starts. The first test reads the first-run flags from SharedPreferencesUtil after each
 * dialog or guide is confirmed. It expects the tips dialog on launch, so it depends on the
 * feedback-tips flag not being set when the activity is built.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.idle;
import static com.melmeno.scannerpro.Jobs.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.dialog.FeedBackTipsFirstTimeDialog;
import com.melmeno.scannerpro.dialog.UserPrivacyTipsDialog;
import com.melmeno.scannerpro.user.PrivacyPolicyActivity;
import com.melmeno.scannerpro.user.UserPrivacyActivity;
import com.scanlibrary.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home hub and the first-run dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    /**
     * A single key-down event for the back key, used both to try to close the tips dialog and,
     * through onKeyDown, to drive the home screen's back handling.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * A view counts as shown only when its visibility is exactly VISIBLE, so both INVISIBLE and
     * GONE read as hidden; an id that is missing from the layout throws NullPointerException.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The first home page shows the feedback tips (back does not close them), then the OCR guide; the tabs
     * switch pages; back returns to the home page, then twice within 2 s leaves the app.
     */
    @Test
    public void firstRunTipsTabsAndExit() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest dialog is read only after idle(), so work queued during setup can run first
        // and show the tips dialog.
        idle();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof FeedBackTipsFirstTimeDialog);
        // The back key goes straight to the dialog, and the dialog must stay open, so the user can
        // close it only with its confirm button.
        tips.dispatchKeyEvent(BACK);
        assertTrue(tips.isShowing());
        click(tips.findViewById(R.id.btn_confirm));
        assertFalse(tips.isShowing());
        // Confirming the tips stores IS_SHOWED_FEEDBACK_TIPS as true, and the OCR guide is shown
        // only after that.
        assertTrue(SharedPreferencesUtil.getBoolean(app(), "IS_SHOWED_FEEDBACK_TIPS", false));
        assertTrue(shown(home, R.id.ll_guide_ocr_main_view));
        click(home, R.id.tv_confirm);
        assertFalse(shown(home, R.id.ll_guide_ocr_main_view));
        assertTrue(SharedPreferencesUtil.getBoolean(app(), "IS_SHOWED_OCR_SCAN_GUIDE", false));

        // Each tab click should show exactly one page, so every check also asserts that the page
        // left behind is hidden.
        click(home, R.id.docsButton);
        assertTrue(shown(home, R.id.page_all_docs) && !shown(home, R.id.page_home));
        click(home, R.id.homeButton);
        assertTrue(shown(home, R.id.page_home) && !shown(home, R.id.page_all_docs));
        click(home, R.id.topButtonAllTools);
        assertTrue(shown(home, R.id.page_tools) && !shown(home, R.id.page_home));
        click(home, R.id.homeButton);
        click(home, R.id.toolsButton);
        assertTrue(shown(home, R.id.page_tools));

        // Back is pressed three times: the first press returns from the tools page to home, the
        // second only shows the exit toast while the activity keeps running, and the third
        // finishes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(shown(home, R.id.page_home) && !shown(home, R.id.page_tools));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(home.getString(R.string.string_exit_app_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(home.isFinishing());
    }

    /** The privacy-consent dialog (nothing starts it) opens both privacy pages and answers consent. */
    @Test
    public void privacyConsentDialog() {
        // A plain Activity is enough here because the dialog only needs a context to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener record the callback, since it can only
        // capture effectively final locals.
        final boolean[] consented = new boolean[1];
        UserPrivacyTipsDialog dialog = new UserPrivacyTipsDialog(activity);
        dialog.setBtnClickLstener(new UserPrivacyTipsDialog.OnClickListener() {
            @Override
            public void onConfirm() {
                consented[0] = true;
            }

            // Cancel is left empty because this test only exercises the confirm path.
            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        click(dialog.findViewById(R.id.tv_user_privacy));
        // Each privacy link is checked by the class name of the component in the next started
        // intent.
        assertEquals(UserPrivacyActivity.class.getName(), next().getComponent().getClassName());
        click(dialog.findViewById(R.id.tv_privacy_policy));
        assertEquals(PrivacyPolicyActivity.class.getName(), next().getComponent().getClassName());
        click(dialog.findViewById(R.id.btn_confirm));
        assertTrue(consented[0]);
        assertFalse(dialog.isShowing());
    }
}
