/*
 * Colours the ticket number inside the text, leaving the first two characters and the last one in
 * the default colour. The constructor styles the XML text with the default colour. setDefaultColor
 * and setExpireColor replace the text and colour the same range with two different fixed colours.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

public class TextTicketNumberView extends AppCompatTextView {

    public TextTicketNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultColor();
    }

    public void applyDefaultColor(){
        String text=getText().toString();
        final SpannableString styledText = new SpannableString(text);

        // The range starts at index 2 and stops before the last character, e.g. "No12345#" colours
        // "12345"; text shorter than three characters cannot hold this range.
        styledText.setSpan(new ForegroundColorSpan(0xff3b9aef),2,text.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(styledText);
    }
    public void setDefaultColor(String text){
        final SpannableString styledText = new SpannableString(text);
        styledText.setSpan(new ForegroundColorSpan(0xff3b9aef),2,text.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(styledText);
    }
    public void setExpireColor(String text){
        final SpannableString styledText = new SpannableString(text);
        styledText.setSpan(new ForegroundColorSpan(0xff8ba0bf),2,text.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(styledText);
    }


}
