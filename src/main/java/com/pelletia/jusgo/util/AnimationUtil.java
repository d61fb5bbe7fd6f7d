/*
 * Builds two half-second slide animations measured relative to the view itself: one moves a view
 * down by its own height, the other brings it from there back to its place.
 */
package com.pelletia.jusgo.util;

import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    private static final String TAG = AnimationUtil.class.getSimpleName();

    //显示与隐藏在某个view上,带动画效果。
    public static TranslateAnimation moveToViewBottom() {
        // Y runs from 0 to 1.0 of the view's own height while X stays 0; fillAfter is not set, so
        // the view jumps back when the animation ends unless the caller hides it.
        TranslateAnimation mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    public static TranslateAnimation moveToViewLocation() {
        // The reverse path: it starts one view-height below and ends at the view's normal
        // position.
        TranslateAnimation mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }
}
