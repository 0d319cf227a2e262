/*
 * Shows a countdown to the next train that ticks down once a second through the view's own
 * Handler. Text set on the view is parsed into seconds, and a single pending Runnable posted one
 * second later writes the decremented value back through setText. The setText override cancels
 * that Runnable and schedules the next one, so each tick drives the following tick. The loop ends
 * when the text becomes empty, the arrived string or the fixed out-of-service literal, and at that
 * point the optional companion TextView is cleared.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

/**
 * 车站时间
 */

public class StationTimeTextView extends AppCompatTextView {

    private Handler handler = new Handler();
    /**
     * At most one tick is pending: every new schedule removes the previous one first.
     */
    private Runnable pendingRunnable;
    /**
     * Optional label beside the countdown; setUnderText does nothing while it is null.
     */
    private TextView underTextView;
    private Context context;


    public StationTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Text inflated from XML was set before handler existed, so the countdown is started here
        // from that text.
        refreshCountdown();
    }

    public void setUnderTextView(TextView underTextView) {
        this.underTextView = underTextView;
    }

    public void reset() {
        setText("");
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }


    public void refreshCountdown() {
        CharSequence str = getText();
        startCountdown(str);
    }

    public void startCountdown(CharSequence str) {
        // Empty, arrived or out-of-service text ends the loop because nothing is scheduled, so a
        // tick that writes one of these values is the last tick.
        if (TextUtils.isEmpty(str) || TextUtils.equals(str, getResources().getString(R.string.station_time_arrived_tips)) ||
                TextUtils.equals(str, "列车停运")) {
            return;
        }
        try {
            // Util.convertMinuteSecond turns the shown text into a count of seconds; if it throws
            // NumberFormatException, the catch below returns before anything new is scheduled.
            final int seconds = Util.convertMinuteSecond(str.toString());
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }
            pendingRunnable = new Runnable() {//来车时间改变时，新的runnable替换老的，并移除老的
                @Override
                public void run() {
                    // seconds is captured when the tick is scheduled, so each tick shows one
                    // second less than the text it came from, e.g. text parsed as 90 schedules a
                    // tick that writes convertSecondMinute(89).
                    String formatTime = Util.convertSecondMinute(seconds - 1);
                    if (TextUtils.equals(formatTime, getResources().getString(R.string.station_time_arrived_tips)) ||
                            TextUtils.equals(formatTime, "")) {
                        // Final tick: the companion label is cleared and the closing text gets a
                        // 20sp size span; startCountdown then stops on that text.
                        setUnderText("");
                        setMinText(formatTime);
                    } else {
                        // Normal tick: setText below re-enters startCountdown through the
                        // override, which schedules the next tick.
                        setUnderText(getResources().getString(R.string.station_time_tips));
                        setText(formatTime);
                    }
                }
            };
            handler.postDelayed(pendingRunnable, 1000);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    public void stopCountdown() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    private void setMinText(CharSequence str) {
        final SpannableString styledText = new SpannableString(str);
        // Converts 20sp to pixels for the stored context and applies that size over the whole
        // string.
        styledText.setSpan(new AbsoluteSizeSpan(Util.convertSpToPixels(context, 20)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(styledText);
    }

    private void setUnderText(CharSequence str) {
        if (underTextView != null) {
            underTextView.setText(str);
        }
    }

    /**
     * Every setText after construction, including the tick's own, cancels the pending tick and
     * reschedules from the new text.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Field initializers run only after the superclass constructor, so handler is still null
        // during any setText the TextView constructor makes, and the countdown is skipped then.
        if (handler == null) {
            return;
        }
        stopCountdown();
        startCountdown(text);
    }

}
