/*
 * Shrinks the last character of the XML-provided text to 14sp once, during construction; text set
 * later gets no span.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.Log;

import com.pelvovo.smartmetro.Util.Util;

public class TextBusStationNameView extends AppCompatTextView {

    public TextBusStationNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySizeSpan(context, attrs);
    }

    public void applySizeSpan(Context context, AttributeSet attrs) {
        String text=getText().toString();
        final SpannableString styledText = new SpannableString(text);
        // Only text of two or more characters gets the span, e.g. a 5-character name sizes index 4
        // alone; a single character stays unstyled.
        if(text.length()-1>0){
            styledText.setSpan(new AbsoluteSizeSpan(Util.convertSpToPixels(context, 14)),text.length()-1,text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Log.e("TextPriceView",getText().toString());
        setText(styledText);
    }
}
