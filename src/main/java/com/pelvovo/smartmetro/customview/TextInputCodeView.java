/*
 * Shows a code after a fixed prefix and gives part of the result an absolute text size. Attributes
 * from the TextSizeView styleable supply start, end, an sp size (held in spanColor) and the
 * prefix. The constructor then rewrites the inflated text. setSizeSpan builds the prefix plus
 * Util.splitCode of the text and sizes the chosen range.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

public class TextInputCodeView extends AppCompatTextView {
    private int spanStart;
    private int spanEnd;
    private int spanColor;
    private String prefix;
    private Context context;

    public TextInputCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(context, attrs);
    }

    public void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextSizeView);
        spanStart = typedArray.getInt(1, 0);
        spanEnd = typedArray.getInt(0, 0);
        spanColor = typedArray.getColor(3, 0);
        prefix = typedArray.getString(2);
        // A missing prefix attribute becomes empty, so its length used as the default end is 0.
        if (prefix == null)
            prefix = "";
        typedArray.recycle();
        applySize();
    }


    public void setSizeText(CharSequence source) {
        setSizeSpan(source, spanStart, spanEnd, spanColor);
    }


    public void applySize() {
        setSizeText(getText());
    }

    public void setSizeSpan(CharSequence text, int start, int end, int size) {
        // An end of 0 means up to the end of the prefix, e.g. with prefix "No." and start 0 only
        // those 3 characters are resized.
        if (end == 0)
            end = prefix.length();

        final SpannableString styledText = new SpannableString(prefix + Util.splitCode(text.toString()));
        // Size 0 adds no span; any other size is converted from sp to pixels with the stored
        // context.
        if (size != 0)
            styledText.setSpan(new AbsoluteSizeSpan(Util.convertSpToPixels(context, size)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(styledText);
    }
}
