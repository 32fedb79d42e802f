/*
 * Robolectric tests walk the ID-photo flow: pick a size, get a photo from the camera screen or
 * from a picked file, wait for face detection on the cut-out screen, then edit and export. The
 * picture returned by the camera is set through CameraStandIn and cleared after each test. The
 * cut-out screen is read through its preview bitmap and its private mMLFace field, which the tests
 * poll until it is non-null before making any checks. Pixel checks use exact colours for the
 * background and a mean luma over the face rectangle for the skin whitening.
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.hms.mlsdk.face.MLFace;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.IDPhotoCameraActivity;
import com.melmeno.scannerpro.idphoto.IDPhotoExportActivity;
import com.scanlibrary.util.BitmapUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import standin.camera.CameraStandIn;

/** The passport-style ID photo. */
@RunWith(RobolectricTestRunner.class)
public class IdPhotoJobTest {

    /**
     * Clearing the picture file after each test keeps a later test from silently reusing this
     * test's photo.
     */
    @After
    public void tearDown() {
        CameraStandIn.setPictureFile(null);
    }

    /**
     * Returns the bitmap behind the preview pane; this throws ClassCastException if the pane holds
     * anything other than a BitmapDrawable.
     */
    private static Bitmap shown(Activity cut) {
        return ((BitmapDrawable) ((ImageView) cut.findViewById(R.id.previewPane)).getDrawable()).getBitmap();
    }

    /** mean luma over the rectangle */
    private static double luma(Bitmap b, Rect r) {
        // Luma weights each channel by 0.299, 0.587 and 0.114, so pure white scores 255 and pure
        // black 0. An empty rectangle gives 0.0 divided by 0, which is NaN.
        double sum = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int c = b.getPixel(x, y);
                sum += Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114;
            }
        }
        return sum / (r.width() * r.height());
    }

    /**
     * Tools → ID photo → the size 一寸照 → take a photo of a face with the front camera → the cut-out on white,
     * then a blue background and whiter skin → export → saved to the gallery.
     */
    @Test
    public void idPhotoFromCamera() throws Exception {
        // The photo is loaded from the test classpath and must be set before the camera screen
        // opens.
        CameraStandIn.setPictureFile(new File(getClass().getResource("/idphoto/astronaut.jpg").toURI()));
        click(home(), R.id.toolsButtonIDPhoto);
        Activity sizes = open(next());
        // Item 0 of the normal-size list is the 一寸照 size that the flow below relies on.
        click(Jobs.item((RecyclerView) sizes.findViewById(R.id.recyclerViewIDPhotoNormal), 0));
        Activity tips = open(next());
        // 295 by 413 pixels is a width-to-height ratio of about 0.714, which is the 1 / 1.4
        // checked on the cut-out.
        assertEquals("像素尺寸：295 x 413 px", ((TextView) tips.findViewById(R.id.tv_size_pixel)).getText().toString());
        click(tips, R.id.tv_take_photo);
        Activity camera = open(next());
        click(camera, R.id.take_photo_button);
        // Taking the photo shows the confirm bar, and the save button in that bar hands the photo
        // on to the cut-out screen.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_confirm_layout).getVisibility());
        click(camera, R.id.save_button);

        final Activity cut = open(next());
        // Face detection finishes at some later point, so the test polls until mMLFace is set
        // before it reads the preview.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(cut, "mMLFace") != null;
            }
        });
        Bitmap photo = shown(cut);
        // The ratio is allowed 0.02 of slack, for example 295 / 413 gives 0.7143 against an
        // expected 0.7143.
        assertEquals(1 / 1.4, photo.getWidth() / (double) photo.getHeight(), 0.02);
        // A corner pixel that is exactly white shows the cut-out was placed on a white background.
        assertEquals(Color.WHITE, photo.getPixel(1, 1));
        Rect face = ((MLFace) ReflectionHelpers.getField(cut, "mMLFace")).getBorder();
        // The face border must be wider than a quarter of the photo, and its centre must not be
        // background white, so the person was kept. The border is printed if the check fails.
        assertTrue(face.toString(), face.width() > photo.getWidth() / 4 && photo.getPixel(face.centerX(), face.centerY()) != Color.WHITE);

        click(cut, R.id.rl_tools_background);
        click(cut, R.id.rl_bg_blue);
        assertEquals(Color.parseColor("#408ED9"), shown(cut).getPixel(1, 1));
        // The baseline luma is taken on the blue-background image, so the next check measures only
        // the skin whitening.
        double before = luma(shown(cut), face);
        click(cut, R.id.rl_tools_beauty);
        click(cut, R.id.rl_skin_white_face);
        ((SeekBar) cut.findViewById(R.id.seek_bar_face_beauty)).setProgress(50);
        // With whitening at progress 50, the mean luma over the face must rise by more than 5 out
        // of 255.
        assertTrue(luma(shown(cut), face) > before + 5);

        click(cut, R.id.rl_tools_export);
        Activity export = open(next());
        assertTrue(export instanceof IDPhotoExportActivity);
        assertTrue(((TextView) export.findViewById(R.id.tv_file_name)).getText().toString().startsWith("一寸照_"));
        // The gallery output is prepared before the save click and is read only after it.
        ByteArrayOutputStream saved = Jobs.galleryPicture(export);
        click(export, R.id.tv_save_to_gallery);
        assertEquals(export.getString(R.string.toast_string_save_success_idphoto), ShadowToast.getTextOfLatestToast());
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved image keeps the on-screen width, so the export does not rescale the photo.
        assertEquals(photo.getWidth(), jpeg.getWidth());
        int corner = jpeg.getPixel(1, 1);
        // The saved corner is compared with 0x40 red and 0xD9 blue, the values of #408ED9, within
        // 8 per channel rather than exactly, because the image is decoded again from the saved
        // bytes.
        assertTrue(Integer.toHexString(corner), Math.abs(Color.blue(corner) - 0xD9) < 8 && Math.abs(Color.red(corner) - 0x40) < 8);
    }

    /** Tools → ID photo → the size 一寸照 → the picture picked from the gallery: the cut-out screen. */
    private static Activity cutOf(File picture) {
        click(home(), R.id.toolsButtonIDPhoto);
        Activity sizes = open(next());
        click(Jobs.item((RecyclerView) sizes.findViewById(R.id.recyclerViewIDPhotoNormal), 0));
        Activity tips = open(next());
        click(tips, R.id.tv_select_photo);
        // The tips screen gets RESULT_OK with the picture's file Uri as its data, as if the user
        // had picked it from the gallery.
        Jobs.answer(tips, next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return open(next());
    }

    /** No face: a photographed notice picked from the gallery; the failure dialog says so and its button closes the screen. */
    @Test
    public void idPhotoWithoutFaceRefused() {
        // The picture is a generated page showing only text, so it has no face to detect.
        final Activity cut = cutOf(Jobs.page("notice", "NO PERSON HERE"));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getLatestDialog can be null before any dialog has appeared, so both conditions
                // are checked.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(cut.getString(R.string.dialog_string_tips_no_face),
                ((TextView) Jobs.dialogView(R.id.dlg_tb_tv_msg)).getText().toString());
        click(Jobs.dialogView(R.id.dlg_tb_btn_cancel)); // its one button
        // The dialog's only button finishes the cut-out screen rather than leaving the user on it.
        assertTrue(cut.isFinishing());
    }

    /** A face near the left edge of the picked photo: the ID photo keeps the size's proportions. */
    @Test
    public void faceNearTheLeftEdge() throws Exception {
        // createBitmap throws if the crop does not fit, so the source must be at least 256 wide
        // and 256 high, since 75 + 181 = 256.
        Bitmap astronaut = BitmapFactory.decodeFile(new File(getClass().getResource("/idphoto/astronaut.jpg").toURI()).getPath());
        File picture = new File(Jobs.app().getCacheDir(), "left.jpg");
        BitmapUtils.saveBitmapToLocal(picture.getPath(), Bitmap.createBitmap(astronaut, 75, 0, 181, 256));
        final Activity cut = cutOf(picture);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(cut, "mMLFace") != null;
            }
        });
        // Even with the face near the left edge, the result keeps the ratio of about 0.714.
        assertEquals(1 / 1.4, shown(cut).getWidth() / (double) shown(cut).getHeight(), 0.02);
    }

    /** The ID photo's camera screen goes to the background and back, then the user switches to the back camera. */
    @Test
    public void cameraScreenPausedResumedAndSwitched() {
        click(home(), R.id.toolsButtonIDPhoto);
        click(Jobs.item((RecyclerView) open(next()).findViewById(R.id.recyclerViewIDPhotoNormal), 0));
        click(open(next()), R.id.tv_take_photo);
        // The camera screen is built from the started intent through an ActivityController, so the
        // test can pause and resume it itself.
        ActivityController<IDPhotoCameraActivity> camera = Robolectric.buildActivity(IDPhotoCameraActivity.class, next()).setup();
        Camera front = ReflectionHelpers.getField(camera.get(), "mCamera");
        camera.pause();
        // Pausing must release the front camera that was open when the screen was set up.
        assertTrue(shadowOf(front).isReleased());
        camera.resume();
        ViewGroup preview = camera.get().findViewById(R.id.camera_preview_layout);
        assertEquals(2, preview.getChildCount()); // the preview and its focus frame
        click(camera.get(), R.id.switch_button);
        // After switching cameras the layout still has two children, so the old preview is
        // replaced, not added to.
        assertEquals(2, preview.getChildCount());
    }
}
