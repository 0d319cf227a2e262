package com.pelvovo.smartmetro.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slides between the steps of a form: forward moves right to left, backward left to right.
 */
public class AnimationUtil {

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300);
        return animation;
    }

    public static Animation enterForward() {
        return slide(1f, 0f);
    }

    public static Animation exitForward() {
        return slide(0f, -1f);
    }

    public static Animation enterBackward() {
        return slide(-1f, 0f);
    }

    public static Animation exitBackward() {
        return slide(0f, 1f);
    }
}
