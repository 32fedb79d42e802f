// Stand-in for com.huawei.hms.mlsdk.face.MLFaceAnalyzer of the Huawei HMS ML kit (not served here): faces
// found by OpenCV's Haar cascades (Debian's opencv-data), largest first; the eyes are found inside each face,
// the other key points are placed from the face box and the eyes. A picture with no face fails the task.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class MLFaceAnalyzer {

    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";

    // the key point types the app reads
    private static final int BOTTOM_OF_MOUTH = 1;
    private static final int LEFT_CHEEK = 2;
    private static final int LEFT_EAR = 3;
    private static final int LEFT_EYE = 5;
    private static final int TIP_OF_NOSE = 7;
    private static final int RIGHT_CHEEK = 8;
    private static final int RIGHT_EAR = 9;
    private static final int RIGHT_EYE = 11;

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        final Mat gray = new Mat();
        Utils.bitmapToMat(frame.readBitmap(), gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        return Task.callInBackground(new Callable<List<MLFace>>() {
            @Override
            public List<MLFace> call() throws IOException {
                try {
                    return findFaces(gray);
                } finally {
                    gray.release();
                }
            }
        });
    }

    /**
     * Reads the cascade files from the local disk and fails the task with an IOException when they
     * are absent; the HMS analyzer needs no such files.
     */
    private static CascadeClassifier cascade(String name) throws IOException {
        CascadeClassifier classifier = new CascadeClassifier(CASCADES + name);
        if (classifier.empty()) {
            throw new IOException("no Haar cascade " + CASCADES + name + " (package opencv-data)");
        }
        return classifier;
    }

    private static List<MLFace> findFaces(Mat gray) throws IOException {
        // Only frontal faces are sought, so turned faces that HMS can report may be missed.
        CascadeClassifier faceCascade = cascade("haarcascade_frontalface_alt2.xml");
        CascadeClassifier eyeCascade = cascade("haarcascade_eye.xml");
        Imgproc.equalizeHist(gray, gray);
        int minFace = Math.min(gray.cols(), gray.rows()) / 8;
        MatOfRect found = new MatOfRect();
        faceCascade.detectMultiScale(gray, found, 1.1, 3, 0, new Size(minFace, minFace), new Size());
        org.opencv.core.Rect[] boxes = found.toArray();
        found.release();
        if (boxes.length == 0) {
            throw new IOException("no face found");
        }
        Arrays.sort(boxes, new Comparator<org.opencv.core.Rect>() {
            @Override
            public int compare(org.opencv.core.Rect a, org.opencv.core.Rect b) {
                return Double.compare(b.area(), a.area());
            }
        });
        List<MLFace> faces = new ArrayList<>();
        for (org.opencv.core.Rect box : boxes) {
            faces.add(face(gray, box, eyeCascade));
        }
        return faces;
    }

    private static MLFace face(Mat gray, org.opencv.core.Rect box, CascadeClassifier eyeCascade) {
        int x = box.x, y = box.y, w = box.width, h = box.height;
        // eyes where a face has them when none is found: a third and two thirds across, 38% down
        float lx = x + 0.3f * w, rx = x + 0.7f * w, ly = y + 0.38f * h, ry = ly;
        double leftArea = 0, rightArea = 0;
        // the upper face, at least 200 px wide: the eye cascade finds nothing under 20 px
        float s = Math.max(1f, 200f / w);
        Mat roi = gray.submat(new org.opencv.core.Rect(x, y, w, h * 6 / 10)), upper = new Mat();
        Imgproc.resize(roi, upper, new Size(), s, s, Imgproc.INTER_LINEAR);
        roi.release();
        MatOfRect eyes = new MatOfRect();
        eyeCascade.detectMultiScale(upper, eyes, 1.1, 3, 0, new Size(), new Size(upper.cols() / 2, upper.cols() / 2));
        for (org.opencv.core.Rect e : eyes.toArray()) {
            float cx = x + (e.x + e.width / 2f) / s, cy = y + (e.y + e.height / 2f) / s;
            double area = e.area() / (s * s);
            if (cy > y + 0.55f * h || cy < y + 0.15f * h) {
                continue;
            }
            if (cx < x + w / 2f && area > leftArea) {
                leftArea = area;
                lx = cx;
                ly = cy;
            } else if (cx >= x + w / 2f && area > rightArea) {
                rightArea = area;
                rx = cx;
                ry = cy;
            }
        }
        eyes.release();
        upper.release();

        MLFace face = new MLFace(new Rect(x, y, x + w, y + h));
        face.putKeyPoint(LEFT_EYE, lx, ly);
        face.putKeyPoint(RIGHT_EYE, rx, ry);
        // the rest from the eyes' middle and distance and the face box
        float mx = (lx + rx) / 2, my = (ly + ry) / 2, d = rx - lx;
        face.putKeyPoint(TIP_OF_NOSE, mx, my + 0.6f * d);
        face.putKeyPoint(BOTTOM_OF_MOUTH, mx, Math.min(my + 1.1f * d, y + h));
        face.putKeyPoint(LEFT_CHEEK, x + 0.12f * w, my + 0.8f * d);
        face.putKeyPoint(RIGHT_CHEEK, x + 0.88f * w, my + 0.8f * d);
        face.putKeyPoint(LEFT_EAR, x, my + 0.25f * d);
        face.putKeyPoint(RIGHT_EAR, x + w, my + 0.25f * d);
        return face;
    }

    /**
     * Empty here, whereas stop in HMS releases the analyzer's resources.
     */
    public void stop() throws IOException {
    }
}
