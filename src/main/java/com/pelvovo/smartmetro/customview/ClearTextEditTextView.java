/*
 * Edit text with a clear icon as its right compound drawable. The icon is added or removed after
 * each text change and on focus change, and while it is shown a touch near the right edge of the
 * screen clears the text. setupListeners is public and called from the constructor, so a subclass
 * override replaces this set of listeners.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

public class ClearTextEditTextView extends AppCompatEditText {

    private boolean clearEnabled = true;

    public ClearTextEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners(context, attrs);
    }

    public void setupListeners(final Context context, AttributeSet attrs) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable, so a touch only clears
                // when the icon is present. The test uses the distance from the display's right
                // edge and accepts touches within the icon width plus 32 dp.
                if (getCompoundDrawables()[2] != null) {
                    boolean tappedX = context.getResources().getDisplayMetrics().widthPixels - event.getRawX() <= (getCompoundDrawables()[2].getBounds().width() + Util.convertDpToPixel(32.0F, context));
                    if (tappedX) {
                        setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus change the icon needs both focus and text, whereas afterTextChanged
                // below shows it for any non-empty text, focused or not.
                setCompoundDrawablesWithIntrinsicBounds(null, null, hasFocus && !TextUtils.isEmpty(getText()) ? context.getResources().getDrawable(R.drawable.ic_search_clear) : null, null);
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, TextUtils.isEmpty(getText()) ? null : context.getResources().getDrawable(R.drawable.ic_search_clear), null);
            }
        });
    }
}
