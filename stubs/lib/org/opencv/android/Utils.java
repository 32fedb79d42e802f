// Stand-in for org.opencv.android.Utils of the OpenCV Android SDK (not served for the JVM): the two
// Bitmap <-> Mat copies that OpenCVOperater calls, on top of the openpnp OpenCV jar (org.opencv.core).
// Pixels go through getPixels/setPixels, so the Mat is RGBA whatever the host's byte order in memory.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** ARGB_8888 bitmap to a CV_8UC4 RGBA Mat. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** A gray (CV_8UC1) or RGBA (CV_8UC4) Mat into a mutable ARGB_8888 bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgbaMat = mat;
        if (mat.channels() == 1) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        }
        byte[] rgba = new byte[(int) rgbaMat.total() * 4];
        rgbaMat.get(0, 0, rgba);
        if (rgbaMat != mat) {
            rgbaMat.release();
        }
        int[] argb = new int[rgba.length / 4];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[4 * i + 3] & 0xFF) << 24 | (rgba[4 * i] & 0xFF) << 16
                    | (rgba[4 * i + 1] & 0xFF) << 8 | (rgba[4 * i + 2] & 0xFF);
        }
        bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
