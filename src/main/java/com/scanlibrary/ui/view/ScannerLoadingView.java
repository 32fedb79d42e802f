/*
 * A full-screen translucent overlay with a spinner and a message line, hidden at construction.
 * show sets the text, makes the overlay visible and raises it above its siblings; hide only makes
 * it gone again.
 */
package com.scanlibrary.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 全屏的加载遮罩，显示时拦截点击
 */
public class ScannerLoadingView extends FrameLayout {

    private TextView mTextView;

    public ScannerLoadingView(Context context) {
        this(context, null);
    }

    public ScannerLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 0x66 is 102 out of 255, about 40% black.
        setBackgroundColor(0x66000000);
        // Being clickable makes the overlay consume touches, so views beneath it cannot be pressed
        // while it shows.
        setClickable(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(new ProgressBar(context));
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        content.addView(mTextView);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(View.GONE);
    }

    public void show() {
        show("");
    }

    public void show(int resId) {
        show(getContext().getString(resId));
    }

    public void show(String msg) {
        mTextView.setText(msg);
        setVisibility(View.VISIBLE);
        // Moves the overlay to the end of its parent's child list, so it draws over siblings added
        // after it.
        bringToFront();
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
