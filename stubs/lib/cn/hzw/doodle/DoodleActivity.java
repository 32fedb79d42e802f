/*
 * Stand-in for cn.hzw.doodle.DoodleActivity of the modified Doodle library (can't be had): a small screen that shows
 * the picture set in BitmapAnnotationUtil with its current layer, lets the user draw strokes in the params' colour
 * and width, and on "done" draws them into the annotation layer (or, in eraser mode, the eraser layer) kept in
 * BitmapAnnotationUtil, then finishes. "Cancel" and back discard the strokes.
 */
package cn.hzw.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.util.BitmapAnnotationUtil;

public class DoodleActivity extends Activity {

    private static final String KEY_PARAMS = "key_doodle_params";

    private DoodleParams mParams;
    private DoodleView mDoodleView;

    public static void startActivityForResult(Activity activity, DoodleParams params, int requestCode) {
        Intent intent = new Intent(activity, DoodleActivity.class);
        intent.putExtra(KEY_PARAMS, params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParams = getIntent().getParcelableExtra(KEY_PARAMS);
        if (mParams == null) mParams = new DoodleParams();
        Bitmap picture = BitmapAnnotationUtil.instance().getBitmapUndraw();
        if (picture == null || picture.isRecycled()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (mParams.mIsFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        mDoodleView = new DoodleView(this, picture);
        root.addView(mDoodleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.drawStrokesInto(BitmapAnnotationUtil.instance().getLayerToDraw());
                setResult(RESULT_OK);
                finish();
            }
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * Shows the picture fitted to the view and records strokes in the picture's coordinates.
     */
    private class DoodleView extends View {
        private final Bitmap mPicture;
        private final Matrix mMatrix = new Matrix();
        private final Matrix mInverse = new Matrix();
        private final List<Path> mStrokes = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Path mCurrent;

        DoodleView(Context context, Bitmap picture) {
            super(context);
            mPicture = picture;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setColor(mParams.mPaintColor);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mMatrix.setRectToRect(new RectF(0, 0, mPicture.getWidth(), mPicture.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            mMatrix.invert(mInverse);
            // the brush is mPaintUnitSize dp wide on screen
            float scale = mMatrix.mapRadius(1f);
            mPaint.setStrokeWidth(mParams.mPaintUnitSize * getResources().getDisplayMetrics().density / scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(mMatrix);
            canvas.drawBitmap(mPicture, 0, 0, null);
            BitmapAnnotationUtil util = BitmapAnnotationUtil.instance();
            Bitmap layer = util.isEraserMode() ? util.getBitmapEraser() : util.getBitmapAnnotation();
            if (layer != null && !layer.isRecycled()) {
                canvas.drawBitmap(layer, 0, 0, null);
            }
            for (Path path : mStrokes) {
                canvas.drawPath(path, mPaint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = {event.getX(), event.getY()};
            mInverse.mapPoints(p);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mCurrent = new Path();
                    mCurrent.moveTo(p[0], p[1]);
                    mStrokes.add(mCurrent);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (mCurrent != null) mCurrent.lineTo(p[0], p[1]);
                    break;
            }
            invalidate();
            return true;
        }

        void drawStrokesInto(Bitmap layer) {
            if (layer == null) return;
            Canvas canvas = new Canvas(layer);
            for (Path path : mStrokes) {
                canvas.drawPath(path, mPaint);
            }
        }
    }
}
