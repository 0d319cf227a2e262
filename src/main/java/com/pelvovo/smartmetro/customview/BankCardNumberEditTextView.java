/*
 * Bank-card number field that, on every edit, marks the last digit of each complete four-character
 * group with a PaddedTextSpan, then restores the caret and shows or hides the clear icon. It
 * overrides setupListeners with the parent's touch and focus handling plus this formatting
 * watcher. skipFormat stops the setText call inside onTextChanged from formatting again.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.span.PaddedTextSpan;

public class BankCardNumberEditTextView extends ClearTextEditTextView {
    private boolean isFormatting = false;
    private boolean skipFormat = false;

    private int selectionStart = 0;
    private int previousLength = 0;

    public BankCardNumberEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners(context, attrs);
    }

    @Override
    public void setupListeners(final Context context, AttributeSet attrs) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("beforeTextChanged", "length " + s.length());
                previousLength = s.toString().length();
                selectionStart = getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires this watcher again; setting skipFormat first makes that
                // nested pass skip formatting.
                if (!skipFormat) {
                    skipFormat = true;
                    String cardNumber = s.toString();
                    SpannableString formattedString = new SpannableString(cardNumber);
                    int groupLength = 4;
                    // mark the last character of every complete group of four digits
                    for (int i = 1; i <= cardNumber.length() / groupLength; i++) {
                        // Example: 10 characters give 10 / 4 = 2 groups, so spans cover indices 3
                        // and 7 and the last two characters stay unmarked.
                        int pos = i * groupLength;
                        if (pos <= cardNumber.length()) {
                            formattedString.setSpan(new PaddedTextSpan(context), pos - 1, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    setText(formattedString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spans do not change the length, so the difference is only the user's edit. A
                // caret at 5 in 8 characters, plus one typed character, gives 5 + 9 − 8 = 6.
                setSelection(selectionStart + getText().toString().length() - previousLength);
                skipFormat = false;
                setCompoundDrawablesWithIntrinsicBounds(null, null, TextUtils.isEmpty(getText()) ? null : context.getResources().getDrawable(R.drawable.ic_search_clear), null);
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, hasFocus && !TextUtils.isEmpty(getText()) ? context.getResources().getDrawable(R.drawable.ic_search_clear) : null, null);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getCompoundDrawables()[2] != null) {
                    // Measures from the right edge of the display, not of the view. A touch counts
                    // when it falls within the icon width plus 32 dp of that edge; the text is
                    // then cleared and the event consumed.
                    boolean tappedX = context.getResources().getDisplayMetrics().widthPixels - event.getRawX() <= (getCompoundDrawables()[2].getBounds().width() + Util.convertDpToPixel(32.0F, context));
                    if (tappedX) {
                        setText("");
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
