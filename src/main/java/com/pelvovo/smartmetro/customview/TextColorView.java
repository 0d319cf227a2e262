/*
 * Colours one range of the text from XML attributes. The constructor reads the start, end and
 * colour from the ColorTextView styleable and restyles the inflated text straight away.
 * setColorText applies the same stored range to new text, while setColorSpan takes an explicit
 * range and colour.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.pelvovo.smartmetro.R;

public class TextColorView extends AppCompatTextView {
    /**
     * Read from attributes with a default of 0, so a view without them gets colour 0 and no span.
     */
    private int spanStart;
    private int spanEnd;
    private int spanColor;

    public TextColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public void initAttributes(Context context, AttributeSet attrs){
        TypedArray typedArray=context.obtainStyledAttributes(attrs,R.styleable.ColorTextView);
        spanStart=typedArray.getInt(2,0);
        spanEnd=typedArray.getInt(1,0);
        spanColor=typedArray.getColor(0,0);
        // The TypedArray is recycled only after all three values have been copied into fields.
        typedArray.recycle();
        applyColor();
    }


    public void setColorText(CharSequence source) {
        setColorSpan(source, spanStart, spanEnd, spanColor);
    }


    public void applyColor(){
        setColorText(getText());
    }

    /**
     * Colour 0 adds no span. End is clamped to the text length, e.g. end 10 on 6 characters
     * becomes 6. A start beyond the clamped end adds no span.
     */
    public void setColorSpan(CharSequence text, int start, int end, int color) {
        final SpannableString styledText = new SpannableString(text);
        int stop = Math.min(end, text.length());
        if (color != 0 && start <= stop)
            styledText.setSpan(new ForegroundColorSpan(color), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(styledText);
    }
}
