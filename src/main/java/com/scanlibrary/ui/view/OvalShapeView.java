/*
 * A view that draws one fixed green oval at the same pixel bounds whatever its own size; every
 * constructor calls init so the drawable exists before onDraw.
 */
package com.scanlibrary.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

public class OvalShapeView extends View {
    private ShapeDrawable shapeDrawable;

    private void init() {
        // Software layer rendering for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);//取消硬件加速
        shapeDrawable = new ShapeDrawable(new OvalShape());
        // Left 50, top 50, right 200, bottom 100 gives an oval 150 px wide and 50 px tall.
        shapeDrawable.setBounds(new Rect(50, 50, 200, 100));
        shapeDrawable.getPaint().setColor(Color.GREEN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shapeDrawable.draw(canvas);
    }

    public OvalShapeView(Context context) {
        super(context);
        init();
    }

    public OvalShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OvalShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
