/*
 * Recolours the first two characters of the XML-provided text once, at construction, with a fixed
 * ARGB colour; text set later is not styled.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;

public class TextBusStationTimeView extends AppCompatTextView {

    public TextBusStationTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorSpan(context, attrs);
    }

    public void applyColorSpan(Context context, AttributeSet attrs) {
        String text=getText().toString();
        final SpannableString styledText = new SpannableString(text);
        // Needs at least three characters, so a two-character text stays plain even though it
        // would fit the 0 to 2 range.
        if(text.length()>2){
            styledText.setSpan(new ForegroundColorSpan(0xff8ba0bf),0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Log.e("TextPriceView",getText().toString());
        setText(styledText);
    }
}
