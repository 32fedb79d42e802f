/*
 * Rotates a view from one angle to another over 600 ms with an overshoot interpolator, so it
 * swings past the target and settles back. Each getInstance call wraps the view in a new object;
 * nothing is cached.
 */
package com.melmeno.scannerpro.idphoto.camera;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * 按钮的弹性旋转动画：属性动画加回弹插值
 */
public class AnimSpring {

    private static final long DURATION = 600;

    private View mView;

    private AnimSpring(View view) {
        mView = view;
    }

    public static AnimSpring getInstance(View view) {
        return new AnimSpring(view);
    }

    public void startRotateAnim(float from, float to) {
        // Animates the view's rotation property, so from and to are in degrees.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mView, "rotation", from, to);
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(DURATION);
        animator.start();
    }
}
