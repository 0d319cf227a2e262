package com.pelvovo.smartmetro.anim;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * A short pulse about the view's centre: grows by a fifth and back.
 */
public class ScaleAnim extends ScaleAnimation {

	public ScaleAnim() {
		super(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		setRepeatCount(1);
		setRepeatMode(Animation.REVERSE);
	}
}
