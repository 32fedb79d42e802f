/*
 * Drives photo translation from the home page under Robolectric, against a local cloud server and
 * a camera that returns a prepared page. The tests pick languages, take or choose a picture, and
 * wait until the translation screen holds a result bitmap. They then inspect the response it
 * keeps, the gallery insert, the share intent, the edit screen and the toasts. Results from child
 * screens are handed back with Jobs.answer. Before and after each test, FileProvider's static path
 * cache is cleared.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.translate.TranslateContentEditActivity;
import com.melmeno.scannerpro.translate.data.TranslateImageResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;
import standin.cloud.CloudServer;

/** Translating text in a photo. */
@RunWith(RobolectricTestRunner.class)
public class TranslateJobTest {

    /** FileProvider (share) keeps, in a static cache, the files folder of the first test that shared; each test has its own. */
    private static void forgetSharedPaths() {
        // sCache is read through reflection and emptied, so the next share builds its paths from
        // the current test's files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        CameraStandIn.setPictureFile(null);
        forgetSharedPaths();
    }

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        forgetSharedPaths();
    }

    private static void waitForResult(final Activity translate) {
        // Translation runs asynchronously, and the result is ready once mResultBitmap has been
        // set.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(translate, "mResultBitmap") != null;
            }
        });
    }

    /**
     * Home's translate button, English to Spanish, a photo of a page; the translation is shown, saved to
     * the gallery, shared, and its texts edited in TranslateContentEditActivity.
     */
    @Test
    public void photoTranslated() {
        CameraStandIn.setPictureFile(Jobs.page("english", "The cat is black", "The house is blue"));
        MainActivity home = home();
        click(home, R.id.topButtonTranslateImage);
        Activity translate = open(next());
        click(translate, R.id.ll_language_from);
        // Entries 2 and 6 of the language list must give the source and target labels asserted
        // below.
        click(Jobs.item((RecyclerView) translate.findViewById(R.id.recyclerViewLanguage), 2));
        click(translate, R.id.ll_language_to);
        click(Jobs.item((RecyclerView) translate.findViewById(R.id.recyclerViewLanguage), 6));
        assertEquals("英语", ((TextView) translate.findViewById(R.id.tv_language_from)).getText().toString());
        assertEquals("西班牙语", ((TextView) translate.findViewById(R.id.tv_language_to)).getText().toString());
        Jobs.takePhoto(translate);
        waitForResult(translate);
        assertEquals(View.VISIBLE, translate.findViewById(R.id.ll_excel_preview).getVisibility());
        TranslateImageResponse response = ReflectionHelpers.getField(translate, "mTranslateResponse");
        // The two translated lines are joined with a newline in the summed target text.
        assertEquals("El gato es negro\nLa casa es azul", response.getData().getSumDst());

        // Gets the stream from Jobs.galleryPicture; after the save, it must decode to a bitmap.
        ByteArrayOutputStream saved = Jobs.galleryPicture(translate);
        click(translate, R.id.buttonSaveGallery);
        assertEquals(translate.getString(R.string.toast_string_save_success), ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(translate.getContentResolver()).getInsertStatements();
        // The latest insert must target external images with a relative path of DCIM/.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("DCIM/", insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertNotNull(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()));
        // Registers a stream that throws on every write under the insert URI with the suffix /2,
        // which is the URI the second save is expected to write to.
        shadowOf(translate.getContentResolver()).registerOutputStream(Uri.parse(insert.getUri() + "/2"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        click(translate, R.id.buttonSaveGallery); // the gallery's storage is full: not saved
        assertEquals(translate.getString(R.string.toast_string_save_failed), ShadowToast.getTextOfLatestToast());

        click(translate, R.id.buttonShare);
        // The share goes through a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        // The shared file name must end in _trans.jpg.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("_trans.jpg"));

        click(translate, R.id.buttonEdit);
        Activity edit = open(next());
        assertTrue(edit instanceof TranslateContentEditActivity);
        EditText dst = (EditText) edit.findViewById(R.id.et_translate_dst);
        assertEquals("The cat is black\nThe house is blue",
                ((EditText) edit.findViewById(R.id.et_translate_src)).getText().toString());
        assertEquals("El gato es negro\nLa casa es azul", dst.getText().toString());
        // The copy button must take the edited target text, not the original translation.
        dst.setText("BONJOUR");
        click(edit, R.id.buttonCopyDst);
        ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("BONJOUR", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A blank page: the service finds no text; the user gets toast_string_data_handle_failed, the screen closes. */
    @Test
    public void blankPhotoIsAToast() {
        // Jobs.page is given no text lines, so the photo is a blank page.
        CameraStandIn.setPictureFile(Jobs.page("blank"));
        click(home(), R.id.topButtonTranslateImage);
        Activity translate = open(next());
        Jobs.takePhoto(translate);
        Jobs.untilFinished(translate);
        assertEquals(translate.getString(R.string.toast_string_data_handle_failed), ShadowToast.getTextOfLatestToast());
    }

    /** From the gallery: the picture button, the system's picker answered with a picture, the translation shown. */
    @Test
    public void galleryPictureTranslated() {
        MainActivity home = home();
        click(home, R.id.toolsButtonTranslateImage);
        Activity translate = open(next());
        click(translate, R.id.iv_choose_photo);
        Intent choose = next();
        Activity chooser = open(choose);
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The system picker is answered with a file URI to a generated menu page, and the chooser
        // finishes after handling it.
        Jobs.answer(chooser, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Jobs.page("menu", "FISH SOUP"))));
        assertTrue(chooser.isFinishing());
        // The chooser's result goes back to the translate screen under the intent that started the
        // chooser.
        Jobs.answer(translate, choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitForResult(translate);
        TranslateImageResponse response = ReflectionHelpers.getField(translate, "mTranslateResponse");
        // The source text is used as the failure message, so a mismatch shows what was recognised.
        assertTrue(response.getData().getSumSrc(), response.getData().getSumSrc().contains("FISH SOUP"));
    }

    /** The typed-text translate button offers nothing yet: the toast string_comming_soon, no screen. */
    @Test
    public void typedTextIsComingSoon() {
        MainActivity home = home();
        click(home, R.id.toolsButtonTranslateText);
        assertEquals(home.getString(R.string.string_comming_soon), ShadowToast.getTextOfLatestToast());
        // Only a toast appears, and no activity is started.
        assertNull(next());
    }
}
