/*
 * Number-only input that re-applies PaddedTextSpan to the third and seventh characters after each
 * edit. It keeps the cursor in step with the edit and shows a clear icon at the right end while
 * there is text. The TextWatcher does the main work: beforeTextChanged saves the length and
 * cursor, onTextChanged rebuilds the text with spans, and afterTextChanged restores the cursor and
 * the icon. A touch listener clears the text when the icon area is touched.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.span.PaddedTextSpan;

public class MobileNumberEditTextView extends android.support.v7.widget.AppCompatEditText {
    private boolean formatting = false;
    private boolean selfChanging = false;//防止两次触发onTextChanged回调
    private int cursorPosition = 0;
    private int previousLength = 0;

    public MobileNumberEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(final Context context, AttributeSet attrs) {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("beforeTextChanged", s.toString());
                previousLength = s.toString().length();
                cursorPosition = getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The setText below re-enters this watcher. The flag makes the nested
                // onTextChanged skip, and the next afterTextChanged resets it.
                if (!selfChanging) {
                    selfChanging = true;
                    String text = s.toString();
                    SpannableString spannableString = new SpannableString(text);
                    // A span covers index 2 once there are at least 4 characters, and index 6 once
                    // there are at least 8. With exactly 3 characters no span is added; with 11
                    // digits both apply.
                    if (spannableString.length() > 3)
                        spannableString.setSpan(new PaddedTextSpan(context), 2, 3,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (spannableString.length() > 7)
                        spannableString.setSpan(new PaddedTextSpan(context), 6, 7,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setText(spannableString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //控制光标，位置随输入字符增加
                setSelection(cursorPosition + getText().toString().length() - previousLength);
                selfChanging = false;
                // The clear icon sits in the right compound slot only while the text is non-empty;
                // onTouch checks that slot.
                setCompoundDrawablesWithIntrinsicBounds(null, null,
                        TextUtils.isEmpty(getText()) ? null : context.getResources().getDrawable(R.drawable.ic_search_clear), null);
            }
        };
        addTextChangedListener(textWatcher);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On a focus change the icon also requires focus, so an unfocused field shows no
                // icon.
                setCompoundDrawablesWithIntrinsicBounds(null, null,
                        hasFocus && !TextUtils.isEmpty(getText()) ? context.getResources().getDrawable(R.drawable.ic_search_clear) : null, null);
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getCompoundDrawables()[2] != null) {
                    // The hit test uses the screen width, not the view's bounds. With a 1080px
                    // screen, a 48px icon and a converted margin of 96px, any touch with a raw X
                    // of at least 936 clears the text.
                    boolean touchable1 = context.getResources().getDisplayMetrics().widthPixels - event.getRawX()
                            <= (getCompoundDrawables()[2].getBounds().width() + Util.convertDpToPixel(32,context));
                    if (touchable1) {
                        setText("");
                        return true;
                    }
                }
                // Other touches fall through, so normal cursor placement and focus still work.
                return false;
            }
        });

    }

}
