/*
 * Collects finger strokes into a Path while a touch is in progress. When the finger lifts or the
 * gesture is cancelled, it paints the stroke onto an off-screen ARGB bitmap and grows a rectangle
 * that covers everything drawn so far. onDraw shows the cached bitmap with the live stroke on top
 * of it. The cache canvas exists only after onSizeChanged, so strokes committed before the first
 * layout are not stored. getCacheBitmap copies the cache cropped to the tracked rectangle, and it
 * shares the object lock with commitPath, clear and destroy so it can run off the UI thread.
 */
package com.melmeno.scannerpro.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：笔画画在透明背景的缓存位图上，保存时取笔迹所在区域
 */
public class SignaturePadView extends View {

    /**
     * Holds every committed stroke. It is replaced on each size change, and the old content is
     * copied into the new bitmap at its top-left corner.
     */
    private Bitmap mCacheBitmap;
    private Canvas mCacheCanvas;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Union of all committed stroke bounds, each widened by half the stroke width plus one pixel.
     * It is meaningful only while mHasDrawn is true.
     */
    private final RectF mDrawnBounds = new RectF();
    /**
     * Stays false until the first commit and becomes false again after clear(). It decides whether
     * the next bounds replace mDrawnBounds or are unioned into it, and whether getCacheBitmap
     * crops.
     */
    private boolean mHasDrawn = false;
    /**
     * The previous touch point, used as the control point of the next quadratic segment.
     */
    private float mLastX, mLastY;
    private OnDrawPenPathCallback mCallback;

    public SignaturePadView(Context context) {
        this(context, null);
    }

    public SignaturePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(0xFF1A1A1A);
        mPaint.setStrokeWidth(13);
    }

    /**
     * The same paint draws both the live path and its commit, so a new width also changes the
     * stroke in progress.
     */
    public void setPentWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    public void setPenColor(int color) {
        mPaint.setColor(color);
    }

    public void setOnDrawPenPathCallback(OnDrawPenPathCallback callback) {
        mCallback = callback;
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-size layouts are skipped because Bitmap.createBitmap rejects a zero width or
        // height.
        if (w <= 0 || h <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Earlier strokes are kept by drawing them at the origin. When the view shrinks, the part
        // outside is lost, but mDrawnBounds keeps the old extent, which getCacheBitmap later
        // clamps.
        if (mCacheBitmap != null) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
            mCacheBitmap.recycle();
        }
        mCacheBitmap = bitmap;
        mCacheCanvas = canvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCacheBitmap != null) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
        }
        // The live stroke is drawn over the cached ones. commitPath resets the path after caching
        // it, so a stroke is never drawn twice.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each ACTION_DOWN starts a new stroke and discards any path left uncommitted.
                mPath.reset();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke: the last point becomes the control point and the curve ends
                // at the midpoint. For example, with the last point at (10,10) and a new point at
                // (20,30), the curve runs to (15,20) with control (10,10).
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Closes the gap from the last midpoint to the point where the finger lifted.
                mPath.lineTo(x, y);
                commitPath();
                break;
        }
        // Redraws after every event. Returning true keeps the MOVE and UP events coming to this
        // view.
        invalidate();
        return true;
    }

    private synchronized void commitPath() {
        // Without a cache canvas the method returns before the reset, so the stroke stays in mPath
        // and onDraw keeps showing it until the next ACTION_DOWN.
        if (mCacheCanvas == null) return;
        mCacheCanvas.drawPath(mPath, mPaint);
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, true);
        // The stroke extends half its width beyond the path geometry, plus one pixel. With the
        // default width of 13, a dot at (100,100) gives bounds from 92.5 to 107.5.
        float half = mPaint.getStrokeWidth() / 2 + 1;
        bounds.inset(-half, -half);
        if (mHasDrawn) {
            mDrawnBounds.union(bounds);
        } else {
            mDrawnBounds.set(bounds);
        }
        mHasDrawn = true;
        mPath.reset();
        if (mCallback != null) {
            mCallback.onDrawPath();
        }
    }

    /**
     * Erases the pixels but keeps the bitmap. Because mHasDrawn becomes false, the next commit
     * overwrites the stale mDrawnBounds instead of unioning with it.
     */
    public synchronized void clear() {
        mPath.reset();
        mHasDrawn = false;
        if (mCacheCanvas != null) {
            // CLEAR mode sets every pixel to fully transparent.
            mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    /**
     * 签名位图（透明背景，只含笔迹所在区域）；可在子线程调用
     */
    public synchronized Bitmap getCacheBitmap() {
        if (mCacheBitmap == null || mCacheBitmap.isRecycled()) return null;
        // With no strokes it returns an uncropped, full-size copy.
        if (!mHasDrawn) {
            return mCacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // floor and ceil widen the bounds to whole pixels, clamped to the bitmap. Bounds from 92.5
        // to 107.5 become left 92 and right 108, a width of 16.
        int left = Math.max(0, (int) Math.floor(mDrawnBounds.left));
        int top = Math.max(0, (int) Math.floor(mDrawnBounds.top));
        int right = Math.min(mCacheBitmap.getWidth(), (int) Math.ceil(mDrawnBounds.right));
        int bottom = Math.min(mCacheBitmap.getHeight(), (int) Math.ceil(mDrawnBounds.bottom));
        // The clamped rectangle can be empty, for example when every stroke now lies outside a
        // shrunken bitmap. In that case a full copy is returned.
        if (right <= left || bottom <= top) {
            return mCacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createBitmap(mCacheBitmap, left, top, right - left, bottom - top);
    }

    /**
     * After destroy, strokes are not cached and getCacheBitmap returns null until onSizeChanged
     * creates a new bitmap.
     */
    public synchronized void destroy() {
        if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
            mCacheBitmap.recycle();
        }
        mCacheBitmap = null;
        mCacheCanvas = null;
    }

    /**
     * Invoked after each committed stroke, on the thread that delivered the touch event.
     */
    public interface OnDrawPenPathCallback {
        void onDrawPath();
    }
}
