/*
 * Centred TextView drawn as a square, rotated by a set angle around its centre, with its text
 * painted by a horizontal gradient. The angle and colours come from XML attributes. The gradient
 * is rebuilt whenever layout changes the bounds, because it spans the current width.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;

import com.pelvovo.smartmetro.R;

public class RotateTextView extends android.support.v7.widget.AppCompatTextView {
    private float degrees = 0f;
    private int startColor;
    private int endColor;


    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
        setGravity(Gravity.CENTER);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RotateTextView);
        // Attributes are read by position in the RotateTextView styleable: 0 is the angle, 2 the
        // start colour and 1 the end colour.
        degrees = array.getFloat(0, 0);
        startColor = array.getColor(2, 0xFF3BADEF);
        endColor = array.getColor(1, 0xFF3B83EF);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // The height is forced to the measured width, so the view is always square.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        // Rotates around the view centre; save and restore keep the rotation from affecting later
        // drawing.
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient spans 0 to getWidth(), which is known only after layout, so it is rebuilt
        // when the bounds change.
        if (changed) {
            setGradientColors(startColor, endColor);
        }
    }

    /**
     * No redraw is requested here; the new angle shows on the next draw.
     */
    public void setDegrees(float degrees) {
        this.degrees = degrees;
    }

    public void setGradientColors(int startColor, int endColor) {
        Shader backgroundShader = new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP);
        getPaint().setShader(backgroundShader);
    }
}
