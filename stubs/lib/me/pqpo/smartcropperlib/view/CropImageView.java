/*
 * Stand-in for me.pqpo.smartcropperlib.view.CropImageView (SmartCropper 2.x, not on Maven Central; can't be had):
 * an ImageView that shows the picture with four draggable corners. setImageToCrop finds the page's corners with
 * OpenCV (the largest convex quadrilateral among the picture's edges) unless auto scan is off, then the corners are
 * the picture's own; crop() returns the perspective-corrected page.
 */
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class CropImageView extends ImageView {

    static {
        System.loadLibrary("opencv_java3");
    }

    private static final int SCAN_MAX_SIDE = 600;

    private Bitmap mBitmap;
    private PointF[] mCropPoints;
    private boolean mAutoScanEnable = true;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTouchRadius;
    private int mDraggingPoint = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Anything in attrs is ignored: the line and point colours, stroke width and touch radius are
     * fixed here, whereas SmartCropper reads them from its civ XML attributes.
     */
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchRadius = 24 * density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * density);
        mLinePaint.setColor(0xFF00BFFF);
        mPointPaint.setColor(Color.WHITE);
    }

    public void setAutoScanEnable(boolean enable) {
        mAutoScanEnable = enable;
    }

    public void setImageToCrop(Bitmap bitmap) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        if (bitmap == null) {
            mCropPoints = null;
            return;
        }
        PointF[] points = mAutoScanEnable ? scanCorners(bitmap) : null;
        mCropPoints = points != null ? points : fullImagePoints(bitmap);
        invalidate();
    }

    /**
     * The page inside the four corners, straightened to a rectangle. Safe off the UI thread.
     */
    public Bitmap crop() {
        Bitmap bitmap = mBitmap;
        PointF[] p = mCropPoints;
        if (bitmap == null || bitmap.isRecycled() || p == null) return null;
        int width = (int) Math.max(distance(p[0], p[1]), distance(p[3], p[2]));
        int height = (int) Math.max(distance(p[0], p[3]), distance(p[1], p[2]));
        if (width <= 0 || height <= 0) return null;
        float[] src = {p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y};
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    private static float distance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static PointF[] fullImagePoints(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return new PointF[]{new PointF(0, 0), new PointF(w, 0), new PointF(w, h), new PointF(0, h)};
    }

    /**
     * Corners (top-left, top-right, bottom-right, bottom-left) of the largest convex quadrilateral among the edges,
     * or null when there is none of a useful size.
     */
    private static PointF[] scanCorners(Bitmap bitmap) {
        float ratio = Math.min(1f, (float) SCAN_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        Mat mat = new Mat();
        Utils.bitmapToMat(small, mat);
        if (small != bitmap) small.recycle();
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(mat, mat, new Size(5, 5), 0);
        Imgproc.Canny(mat, mat, 30, 90);
        Imgproc.dilate(mat, mat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        mat.release();
        hierarchy.release();

        double bestArea = w * h * 0.05;
        Point[] best = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            if (approx.total() == 4) {
                MatOfPoint quad = new MatOfPoint(approx.toArray());
                double area = Math.abs(Imgproc.contourArea(quad));
                if (area > bestArea && Imgproc.isContourConvex(quad)) {
                    bestArea = area;
                    best = approx.toArray();
                }
                quad.release();
            }
            curve.release();
            approx.release();
            contour.release();
        }
        if (best == null) return null;
        PointF[] points = orderPoints(best);
        for (PointF p : points) {
            p.x = Math.max(0, Math.min(bitmap.getWidth(), p.x / ratio));
            p.y = Math.max(0, Math.min(bitmap.getHeight(), p.y / ratio));
        }
        return points;
    }

    /**
     * top-left has the smallest x+y, bottom-right the largest; top-right the smallest y-x, bottom-left the largest.
     */
    private static PointF[] orderPoints(Point[] pts) {
        Point tl = pts[0], tr = pts[0], br = pts[0], bl = pts[0];
        for (Point p : pts) {
            if (p.x + p.y < tl.x + tl.y) tl = p;
            if (p.x + p.y > br.x + br.y) br = p;
            if (p.y - p.x < tr.y - tr.x) tr = p;
            if (p.y - p.x > bl.y - bl.x) bl = p;
        }
        return new PointF[]{new PointF((float) tl.x, (float) tl.y), new PointF((float) tr.x, (float) tr.y),
                new PointF((float) br.x, (float) br.y), new PointF((float) bl.x, (float) bl.y)};
    }

    private Matrix bitmapToView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    private float[] viewPoints() {
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[2 * i] = mCropPoints[i].x;
            pts[2 * i + 1] = mCropPoints[i].y;
        }
        bitmapToView().mapPoints(pts);
        return pts;
    }

    /**
     * Only the outline and the four corner handles are drawn; SmartCropper can also shade the area
     * outside the quadrilateral and draw guide lines inside it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled() || mCropPoints == null) return;
        float[] pts = viewPoints();
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 1; i < 4; i++) {
            path.lineTo(pts[2 * i], pts[2 * i + 1]);
        }
        path.close();
        canvas.drawPath(path, mLinePaint);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(pts[2 * i], pts[2 * i + 1], mTouchRadius / 2, mPointPaint);
            canvas.drawCircle(pts[2 * i], pts[2 * i + 1], mTouchRadius / 2, mLinePaint);
        }
    }

    /**
     * Only the four corners can be dragged, and there is no magnifier; SmartCropper also lets the
     * user drag the midpoints of the edges and can show a magnifier during a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mCropPoints == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] pts = viewPoints();
                mDraggingPoint = -1;
                float nearest = mTouchRadius;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(event.getX() - pts[2 * i], event.getY() - pts[2 * i + 1]);
                    if (d <= nearest) {
                        nearest = d;
                        mDraggingPoint = i;
                    }
                }
                return mDraggingPoint >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mDraggingPoint < 0) return false;
                Matrix inverse = new Matrix();
                bitmapToView().invert(inverse);
                float[] p = {event.getX(), event.getY()};
                inverse.mapPoints(p);
                mCropPoints[mDraggingPoint].set(Math.max(0, Math.min(mBitmap.getWidth(), p[0])),
                        Math.max(0, Math.min(mBitmap.getHeight(), p[1])));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDraggingPoint = -1;
                return true;
        }
        return true;
    }
}
