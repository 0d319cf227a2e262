/*
 * Shrinks the first two characters of the XML-provided text to 10sp once, at construction; text
 * set later is not restyled.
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

public class TextPriceView extends AppCompatTextView {
    private Context context;

    public TextPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPriceStyle(context, attrs);
    }

    public void applyPriceStyle(Context context, AttributeSet attrs) {
        this.context=context;
        final SpannableString styledText = new SpannableString(getText().toString());
        // The span always covers indices 0 to 2, so the inflated text needs at least two
        // characters.
        styledText.setSpan(new AbsoluteSizeSpan(Util.convertSpToPixels(context, 10)),0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Log.e("TextPriceView",getText().toString());
        setText(styledText);
    }
}
