package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melmeno.scannerpro.DocEditActivity;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.idphoto.IDPhotoActivity;
import com.melmeno.scannerpro.pay.PayActivity;
import com.melmeno.scannerpro.scan.CameraOCRActivity;
import com.melmeno.scannerpro.scan.CameraTranslateActivity;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;
import standin.cloud.CloudServer;

/** Text recognised from a photo into an editable TXT document; the free uses of the gated photo jobs. */
@RunWith(RobolectricTestRunner.class)
public class OcrJobTest {

    private MainActivity home;

    @After
    public void tearDown() {
        // Clears the camera's picture, so the next test does not photograph this one's page.
        CameraStandIn.setPictureFile(null);
    }

    @Before
    public void setUp() throws Exception {
        // The cloud service must be up before home opens, because recognition goes through it.
        CloudServer.start();
        // Not VIP and free-always off, so the free-use limits in freeUsesThenPay apply. The field
        // is reset by reflection so a value left by another test does not carry over.
        APIUtils.setIsVIP(false);
        ReflectionHelpers.setStaticField(APIUtils.class, "isFreeAlways", false);
    }

    /** Clicks the home button, takes the photo with CameraOCRActivity, crops, and hands its result back home. */
    private void recognise(int button, File picture) {
        // Must be set before the camera screen opens and takes its photo.
        CameraStandIn.setPictureFile(picture);
        home = home();
        click(home, button);
        Intent started = next();
        assertEquals(CameraOCRActivity.class.getName(), started.getComponent().getClassName());
        final Activity camera = open(started);
        Jobs.takePhoto(camera);
        // The crop layout appears only once the photo has been processed, after the take.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.findViewById(R.id.ll_crop_layout).getVisibility() == View.VISIBLE;
            }
        });
        click(camera, R.id.scanButtonOk);
        // The camera must have finished before its result code and intent are read.
        Jobs.untilFinished(camera);
        // Home's onActivityResult gets the camera's result under the intent home started.
        Jobs.answer(home, started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    private String editedText() {
        Activity edit = open(next());
        assertTrue(edit instanceof DocEditActivity);
        MyDocData doc = MyDocManager.getInstance().getCurrentEditDoc();
        // The recognised text becomes a TXT file in the all-docs folder, first in the document
        // list.
        assertTrue(doc.isTxtFile());
        assertEquals(new File(ScanConstants.ALL_DOC_FILE_PATH), doc.getDocFile().getParentFile());
        assertEquals(doc, MyDocManager.getInstance().getDocDataList().get(0));
        return ((EditText) edit.findViewById(R.id.et_doc_text)).getText().toString();
    }

    /** Home's OCR button, a photo of a printed page, its text in the editor of the new TXT document. */
    @Test
    public void printedTextToTxt() {
        recognise(R.id.topButtonOCR, Jobs.page("printed", "HELLO SCANNER", "PRINTED TEXT"));
        String text = editedText();
        assertTrue(text, text.contains("HELLO SCANNER") && text.contains("PRINTED TEXT"));
    }

    /** Home's handwriting button, the same path through the handwriting service. */
    @Test
    public void handwritingToTxt() {
        recognise(R.id.topButtonOCR_Handwriting, Jobs.page("note", "MEET AT NOON"));
        String text = editedText();
        assertTrue(text, text.contains("MEET AT NOON"));
    }

    /** Home's OCR button on a blank page: the service finds no text, the user gets toast_string_ocr_recognize_failed, no document. */
    @Test
    public void blankPageIsAToast() {
        recognise(R.id.topButtonOCR, Jobs.page("blank"));
        assertEquals(home.getString(R.string.toast_string_ocr_recognize_failed), ShadowToast.getTextOfLatestToast());
        // On failure no editor is started.
        assertNull(next());
        String[] pictures = new File(ScanConstants.ALL_DOC_FILE_ORIGINAL_JPEG_PATH).list();
        assertTrue(pictures == null || pictures.length == 0); // no page picture left without its document
    }

    /** The OCR, handwriting, translate and ID photo buttons each open their screen 4, 4, 3, 3 times free, then PayActivity. */
    @Test
    public void freeUsesThenPay() {
        // Each button has its own count. Handwriting still gets its 4 free uses after OCR is used
        // up, although both open CameraOCRActivity.
        home = home();
        int[] buttons = {R.id.topButtonOCR, R.id.topButtonOCR_Handwriting, R.id.topButtonTranslateImage, R.id.toolsButtonIDPhoto};
        int[] free = {4, 4, 3, 3};
        Class<?>[] screens = {CameraOCRActivity.class, CameraOCRActivity.class, CameraTranslateActivity.class, IDPhotoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            for (int use = 0; use < free[i]; use++) {
                click(home, buttons[i]);
                assertEquals(screens[i].getName(), next().getComponent().getClassName());
            }
            // One click past the free count goes to PayActivity instead of the screen.
            click(home, buttons[i]);
            assertEquals(PayActivity.class.getName(), next().getComponent().getClassName());
        }
    }
}
