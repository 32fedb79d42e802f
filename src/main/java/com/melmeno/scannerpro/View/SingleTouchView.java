/*
 * Custom view showing one bitmap that the user drags, rotates and scales with one finger, with a
 * delete handle at the transformed top-left corner and a rotate-scale handle at the bottom-right.
 * Its state is the bitmap, mScale, mDegree and mCenterPoint. updateMatrix turns these into
 * mMatrix, which onDraw and the touch code use to find corners and hit-test. ACTION_DOWN picks a
 * mode from where the finger lands, and MOVE changes the centre or the scale and angle. UP fires
 * onDelete only when the press began on the delete handle.
 */
package com.melmeno.scannerpro.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 单手拖动、旋转、缩放签名图片的控件：左上角是删除按钮，右下角是旋转缩放按钮。
 * 图片按 setScale(scale)、postRotate(degree, 显示宽/2, 显示高/2)、
 * postTranslate(offsetX + 按钮宽/2, offsetY + 按钮高/2) 绘制，保存签名时按同样的变换画到原图上
 */
public class SingleTouchView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ROTATE_SCALE = 2;
    private static final int MODE_DELETE = 3;

    private Bitmap mBitmap;
    private float mScale = 1f;
    private float mDegree = 0f;
    /**
     * Null until the first press that hits a handle or the image; until then the view centre is
     * used, so the image follows size changes.
     */
    private PointF mCenterPoint;
    /**
     * Handle diameter of 28dp, for example 84 px at density 3; offsets are also shifted by half of
     * it.
     */
    private final int mDrawableWidth;
    private final int mDrawableHeight;
    /**
     * When false, setters do not invalidate and touches are ignored; turning it back on redraws
     * once.
     */
    private boolean mEnableRefreshUI = true;
    private OnDeleteListener mOnDeleteListener;

    private final Matrix mMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mControlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mMode = MODE_NONE;
    private final PointF mLastPoint = new PointF();
    /**
     * Snapshot taken when the rotate handle is pressed; moves are computed against it rather than
     * step by step.
     */
    private float mStartScale, mStartDegree, mStartDistance, mStartAngle;

    public SingleTouchView(Context context) {
        this(context, null);
    }

    public SingleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mDrawableWidth = mDrawableHeight = (int) (28 * density);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(0xFF888888);
        mFramePaint.setStrokeWidth(density);
        mControlPaint.setStrokeWidth(2 * density);
    }

    public void setImageBitamp(Bitmap bitmap) {
        mBitmap = bitmap;
        refresh();
    }

    public void setImageScale(float scale) {
        mScale = scale;
        refresh();
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        mOnDeleteListener = listener;
    }

    public void setEnableRefreshUI(boolean enable) {
        mEnableRefreshUI = enable;
        if (enable) refresh();
    }

    public void recycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    public int getImageShowWidth() {
        // Shown size is the bitmap size times mScale, truncated; 300 px at scale 1.5 gives 450.
        return mBitmap == null ? 0 : (int) (mBitmap.getWidth() * mScale);
    }

    public int getImageShowHeight() {
        return mBitmap == null ? 0 : (int) (mBitmap.getHeight() * mScale);
    }

    public int getmDrawableWidth() {
        return mDrawableWidth;
    }

    public int getmDrawableHeight() {
        return mDrawableHeight;
    }

    public float getImageDegree() {
        return mDegree;
    }

    /**
     * 图片（未旋转时）左上角相对控件的偏移，已减去半个按钮的大小
     */
    public float getOffsetX() {
        // Example: centre x 200, shown width 450 and handle 84 give 200 - 225 - 42 = -67;
        // updateMatrix adds the 42 back, so the unrotated left edge sits at -25.
        return getCenterPoint().x - getImageShowWidth() / 2 - mDrawableWidth / 2;
    }

    public float getOffsetY() {
        return getCenterPoint().y - getImageShowHeight() / 2 - mDrawableHeight / 2;
    }

    private PointF getCenterPoint() {
        // While unset, each call returns a fresh point, so offsetting the result changes nothing
        // stored.
        if (mCenterPoint == null) {
            return new PointF(getWidth() / 2f, getHeight() / 2f);
        }
        return mCenterPoint;
    }

    private void refresh() {
        if (mEnableRefreshUI) invalidate();
    }

    private void updateMatrix() {
        int w = getImageShowWidth();
        int h = getImageShowHeight();
        float s = 1f * w / mBitmap.getWidth();
        mMatrix.setScale(s, s);
        // The pivot is the middle of the scaled image before translation, so the image turns about
        // its own centre, and the translation then moves that centre to the centre point.
        mMatrix.postRotate(mDegree % 360, (w / 2), (h / 2));
        mMatrix.postTranslate(getOffsetX() + mDrawableWidth / 2, getOffsetY() + mDrawableHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled()) return;
        updateMatrix();
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        // Each corner is joined to the next, with the fourth wrapping back to the first, so the
        // frame follows the rotation.
        float[] corners = cornerPoints();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(corners[2 * i], corners[2 * i + 1], corners[2 * j], corners[2 * j + 1], mFramePaint);
        }
        float r = mDrawableWidth / 2f;
        // 删除按钮（左上角）
        mControlPaint.setStyle(Paint.Style.FILL);
        mControlPaint.setColor(0xFFE04040);
        canvas.drawCircle(corners[0], corners[1], r, mControlPaint);
        mControlPaint.setColor(Color.WHITE);
        float d = r / 2.5f;
        canvas.drawLine(corners[0] - d, corners[1] - d, corners[0] + d, corners[1] + d, mControlPaint);
        canvas.drawLine(corners[0] - d, corners[1] + d, corners[0] + d, corners[1] - d, mControlPaint);
        // 旋转缩放按钮（右下角）
        mControlPaint.setColor(0xFF3070E0);
        canvas.drawCircle(corners[4], corners[5], r, mControlPaint);
        mControlPaint.setStyle(Paint.Style.STROKE);
        mControlPaint.setColor(Color.WHITE);
        canvas.drawCircle(corners[4], corners[5], r / 2, mControlPaint);
    }

    /**
     * 变换后图片四个角：左上、右上、右下、左下
     */
    private float[] cornerPoints() {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float[] pts = {0, 0, bw, 0, bw, bh, 0, bh};
        mMatrix.mapPoints(pts);
        return pts;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private float angle(float x, float y) {
        PointF c = getCenterPoint();
        return (float) Math.toDegrees(Math.atan2(y - c.y, x - c.x));
    }

    private boolean inImage(float x, float y) {
        // Maps the touch back into bitmap coordinates through the inverse, so rotated images are
        // hit-tested on their real shape; a matrix that cannot be inverted, such as scale 0,
        // counts as a miss.
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) return false;
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= mBitmap.getWidth() && p[1] <= mBitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnableRefreshUI || mBitmap == null || mBitmap.isRecycled()) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateMatrix();
                float[] corners = cornerPoints();
                float r = mDrawableWidth / 2f;
                // Handles are tested before the image body, so a press where a handle overlaps the
                // image picks the handle.
                if (distance(x, y, corners[0], corners[1]) <= r) {
                    mMode = MODE_DELETE;
                } else if (distance(x, y, corners[4], corners[5]) <= r) {
                    mMode = MODE_ROTATE_SCALE;
                    PointF c = getCenterPoint();
                    mStartScale = mScale;
                    mStartDegree = mDegree;
                    mStartDistance = distance(c.x, c.y, x, y);
                    // Distance and angle from the centre at press time; later moves scale by the
                    // ratio of distances and add the change in angle.
                    mStartAngle = angle(x, y);
                } else if (inImage(x, y)) {
                    mMode = MODE_DRAG;
                } else {
                    mMode = MODE_NONE;
                    // Returning false on a miss lets the touch go to views underneath.
                    return false;
                }
                mCenterPoint = getCenterPoint();
                mLastPoint.set(x, y);
                if (mOnDeleteListener != null) {
                    mOnDeleteListener.onActionDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    mCenterPoint.offset(x - mLastPoint.x, y - mLastPoint.y);
                    mLastPoint.set(x, y);
                    refresh();
                } else if (mMode == MODE_ROTATE_SCALE) {
                    PointF c = getCenterPoint();
                    float dist = distance(c.x, c.y, x, y);
                    if (mStartDistance > 0 && dist > 0) {
                        // Example: start scale 1, pressed 100 px from the centre and now 150 px
                        // away gives scale 1.5; a zero distance leaves the scale as it was.
                        mScale = mStartScale * dist / mStartDistance;
                    }
                    // atan2 wraps at ±180, so passing to the left of the centre changes the raw
                    // degree by 360, which leaves the drawn rotation the same.
                    mDegree = mStartDegree + angle(x, y) - mStartAngle;
                    refresh();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mMode == MODE_DELETE) {
                    updateMatrix();
                    float[] pts = cornerPoints();
                    // The release only has to land within a full handle width of the delete
                    // corner, twice the press radius.
                    if (distance(x, y, pts[0], pts[1]) <= mDrawableWidth && mOnDeleteListener != null) {
                        mOnDeleteListener.onDelete();
                    }
                }
                mMode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                return true;
        }
        return true;
    }

    public interface OnDeleteListener {
        void onDelete();

        void onActionDown();
    }
}
