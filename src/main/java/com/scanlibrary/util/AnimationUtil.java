/*
 * Slides a view in from its own bottom edge, or out to it, over 250 ms, and reports the end
 * through an optional listener. Both public methods build a TranslateAnimation measured against
 * the view's own size. startAnimation then sets the duration and listener and starts it.
 */
package com.scanlibrary.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    private static final long DURATION = 250;

    public interface onAnimationEndListener {
        void onFinish();
    }

    /**
     * 底部弹出
     */
    public static void animationShowPopBottom(View view, onAnimationEndListener listener) {
        // y moves from 1, one full view height below, to 0, the view's normal place.
        startAnimation(view, new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0), listener);
    }

    /**
     * 向底部隐藏
     */
    public static void animationHideBottom(View view, onAnimationEndListener listener) {
        // y moves from 0 to 1. Without fillAfter, the view draws back in place once the animation
        // ends, so hiding it is left to the listener.
        startAnimation(view, new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1), listener);
    }

    private static void startAnimation(View view, Animation animation, final onAnimationEndListener listener) {
        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
