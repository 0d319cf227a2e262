/*
 * A spinner dialog whose image rotates only while the dialog is shown, and which touches outside
 * cannot close. Both show and dismiss check isShowing, so repeated calls do nothing. The animation
 * is created again on each show and cancelled on each dismiss.
 */
package com.pelvovo.smartmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.pelvovo.smartmetro.R;

public class WaitingDialog extends Dialog{

    private Animation animation;
    private ImageView img_waiting;

    public WaitingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_waiting);
        setCanceledOnTouchOutside(false);
        img_waiting = findViewById(R.id.img_waiting2);

    }

    @Override
    public void show() {
        // The rotate animation is reloaded each time with a linear interpolator, so the speed
        // stays constant through each turn.
        if (!isShowing()){
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin); //设置插值器
            img_waiting.setAnimation(animation);
            animation.startNow();
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()){
            animation.cancel();
            super.dismiss();
        }

    }
}
