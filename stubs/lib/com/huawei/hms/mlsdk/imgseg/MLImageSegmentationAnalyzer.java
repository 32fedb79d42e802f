// Stand-in for com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer of the Huawei HMS ML kit (not served
// here): the person is cut out by OpenCV's GrabCut, started from a box around the centre of the picture
// (everything outside it is background), and answered on a transparent background.
package com.huawei.hms.mlsdk.imgseg;

import android.graphics.Bitmap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MLImageSegmentationAnalyzer {

    /** GrabCut works on the picture scaled to this longer side; its mask is scaled back up */
    private static final int WORK_SIDE = 400;

    private final int iterations;

    public MLImageSegmentationAnalyzer(MLImageSegmentationSetting setting) {
        iterations = setting.isExact() ? 5 : 2;
    }

    public Task<MLImageSegmentation> asyncAnalyseFrame(MLFrame frame) {
        final Mat rgba = new Mat();
        Utils.bitmapToMat(frame.readBitmap(), rgba);
        return Task.callInBackground(new Callable<MLImageSegmentation>() {
            @Override
            public MLImageSegmentation call() {
                return new MLImageSegmentation(cutOut(rgba));
            }
        });
    }

    private Bitmap cutOut(Mat rgba) {
        int w = rgba.cols(), h = rgba.rows();
        double scale = Math.min(1.0, (double) WORK_SIDE / Math.max(w, h));
        int sw = Math.max(1, (int) Math.round(w * scale)), sh = Math.max(1, (int) Math.round(h * scale));
        Mat rgb = new Mat(), small = new Mat(), mask = new Mat(), bgdModel = new Mat(), fgdModel = new Mat();
        Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
        Imgproc.resize(rgb, small, new Size(sw, sh), 0, 0, Imgproc.INTER_AREA);
        // the person: the middle 80% across, from 5% below the top down to the bottom edge
        Rect box = new Rect(sw / 10, sh / 20, sw - 2 * (sw / 10), sh - sh / 20);
        Imgproc.grabCut(small, mask, box, bgdModel, fgdModel, iterations, Imgproc.GC_INIT_WITH_RECT);
        // the person: GC_FGD and GC_PR_FGD
        Mat sure = new Mat(), probable = new Mat(), alpha = new Mat(), clear = new Mat(), out = new Mat();
        Core.compare(mask, new Scalar(Imgproc.GC_FGD), sure, Core.CMP_EQ);
        Core.compare(mask, new Scalar(Imgproc.GC_PR_FGD), probable, Core.CMP_EQ);
        Core.bitwise_or(sure, probable, mask);
        Imgproc.resize(mask, alpha, new Size(w, h), 0, 0, Imgproc.INTER_LINEAR);
        List<Mat> channels = new ArrayList<>();
        Core.split(rgba, channels);
        channels.set(3, alpha);
        Core.merge(channels, out);
        Core.compare(alpha, new Scalar(0), clear, Core.CMP_EQ);
        out.setTo(Scalar.all(0), clear);
        Bitmap foreground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(out, foreground);
        for (Mat m : new Mat[]{rgba, rgb, small, mask, sure, probable, bgdModel, fgdModel, alpha, clear, out}) {
            m.release();
        }
        for (Mat m : channels) {
            m.release();
        }
        return foreground;
    }

    public void stop() throws IOException {
    }
}
