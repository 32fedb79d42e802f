package com.melmeno.scannerpro.idphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.common.MLPosition;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The ID photo's cut-out screen's analyses (HMS ML kit calls) on a real portrait: astronaut.jpg, 256 x 256. */
@RunWith(RobolectricTestRunner.class)
public class IDPhotoFaceTest {

    static Bitmap portrait() {
        return BitmapFactory.decodeStream(IDPhotoFaceTest.class.getResourceAsStream("/idphoto/astronaut.jpg"))
                .copy(Bitmap.Config.ARGB_8888, true);
    }

    /** waits for the task's answer on the main looper, as the screen gets it: the result, or the exception */
    private static Object await(Task<?> task) throws InterruptedException {
        final Object[] answer = new Object[1];
        @SuppressWarnings("unchecked") Task<Object> t = (Task<Object>) task;
        t.addOnSuccessListener(new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                answer[0] = result;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                answer[0] = e;
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }

    @Test
    public void segmentationCutsThePersonOutOnATransparentBackground() throws Exception {
        MLImageSegmentationSetting setting = new MLImageSegmentationSetting.Factory().setAnalyzerType(0).setExact(true).create();
        Task<MLImageSegmentation> task = MLAnalyzerFactory.getInstance().getImageSegmentationAnalyzer(setting)
                .asyncAnalyseFrame(new MLFrame.Creator().setBitmap(portrait()).create());
        Bitmap fg = ((MLImageSegmentation) await(task)).getForeground();

        assertEquals(256, fg.getWidth());
        assertEquals(256, fg.getHeight());
        assertEquals(255, Color.alpha(fg.getPixel(112, 60)));   // face
        assertEquals(255, Color.alpha(fg.getPixel(100, 180)));  // suit
        assertEquals(0, Color.alpha(fg.getPixel(2, 2)));        // corners
        assertEquals(0, Color.alpha(fg.getPixel(253, 2)));
        assertEquals(0, Color.alpha(fg.getPixel(165, 50)));     // wall beside the head, inside the start box
        assertEquals(0, Color.alpha(fg.getPixel(215, 60)));     // shuttle model
    }

    @Test
    public void faceHasABorderWithTheEyesInsideAndNoFaceFails() throws Exception {
        @SuppressWarnings("unchecked")
        List<MLFace> faces = (List<MLFace>) await(MLAnalyzerFactory.getInstance().getFaceAnalyzer()
                .asyncAnalyseFrame(MLFrame.fromBitmap(portrait())));
        Rect border = faces.get(0).getBorder();
        assertTrue(border.toString(), border.contains(112, 55) && border.width() > 30 && border.width() < 120);
        MLPosition left = faces.get(0).getFaceKeyPoint(5).getPoint();
        MLPosition right = faces.get(0).getFaceKeyPoint(11).getPoint();
        assertTrue(border.contains(left.getX().intValue(), left.getY().intValue()));
        assertTrue(border.contains(right.getX().intValue(), right.getY().intValue()));
        assertTrue(left.getX() < right.getX() && right.getX() - left.getX() > border.width() / 4f);
        assertTrue(left.getY() < border.centerY() && right.getY() < border.centerY());
        // the mouth's bottom below the nose tip, below the eyes
        assertTrue(faces.get(0).getFaceKeyPoint(1).getPoint().getY() > faces.get(0).getFaceKeyPoint(7).getPoint().getY());
        assertTrue(faces.get(0).getFaceKeyPoint(7).getPoint().getY() > left.getY());

        Bitmap wall = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.rgb(200, 190, 170));
        Object answer = await(MLAnalyzerFactory.getInstance().getFaceAnalyzer().asyncAnalyseFrame(MLFrame.fromBitmap(wall)));
        assertTrue(String.valueOf(answer), answer instanceof Exception);
    }
}
