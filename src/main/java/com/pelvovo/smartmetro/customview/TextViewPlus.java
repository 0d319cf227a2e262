/*
 * Overrides measurement so the view's height is estimated from the full width of the text instead
 * of being taken from its layout. After the normal measure, measureTextHeight divides the text
 * width by the screen width minus the parent's horizontal padding to get a line count. It
 * multiplies that count by one font line height, and compound padding is added on top. The parent
 * must be a LinearLayout, and the context must lead to an Activity.
 */
package com.pelvovo.smartmetro.customview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TextViewPlus extends AppCompatTextView {
    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Skipped until a Layout exists, which leaves the height from the normal measure.
        if(getLayout()!=null) {

            int lineHeight = (int) Math.ceil(measureTextHeight(getText().toString()));
            int totalHeight = lineHeight + getCompoundPaddingTop() + getCompoundPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), totalHeight);
        }
    }

    /**
     * 测量TextView能显示的文本高度
     */
    private float measureTextHeight(String humanizedString) {
        //屏幕宽度
        float screenWidth = findActivity(getContext()).getWindowManager().getDefaultDisplay().getWidth();
        // 父控件的左右Padding
        float padding_left = ((LinearLayout) getParent()).getPaddingLeft();
        float padding_right = ((LinearLayout) getParent()).getPaddingRight();
        // 总排版行数
        int linesCount = (int) Math.ceil(getPaint().measureText(humanizedString) / (screenWidth - padding_left - padding_right));
        // One line's height is descent minus ascent, with no extra line spacing added.
        float text_high = getPaint().getFontMetrics().descent - getPaint().getFontMetrics().ascent;
        return linesCount * text_high;
    }

    /**
     * 从上下文中获取Activity对象
     */
    private static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (android.app.Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not
            // a wrapper.
            return findActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }
}
