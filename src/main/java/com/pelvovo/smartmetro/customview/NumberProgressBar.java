/*
 * Horizontal progress bar drawn entirely in onDraw: a blue segment up to the current percentage, a
 * grey segment for the rest, a blue thumb with a white centre at the boundary, and the percentage
 * text above the thumb. All geometry is recomputed from the measured size on every draw.
 * setProgress only stores the value and requests a redraw.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelvovo.smartmetro.R;

public class NumberProgressBar extends View {
    private int progress;
    private int progressWidth;
    private int barY;
    private int barMargin;
    private float barRadius;
    private Context context;

    private float textHeight;
    private int textWidth;

    private RectF thumbRect;
    private RectF innerThumbRect;

    private int innerRadius;
    private int thumbRadius;

    private int unreachedColor = 0xffe5e5e5;

    private Paint reachedPaint = new Paint();
    private Paint unreachedPaint = new Paint();
    private Paint thumbPaint = new Paint();
    private Paint thumbInnerPaint = new Paint();
    private Paint textPaint = new Paint();

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // These sizes are fixed at construction from the display density; at density 3 they are
        // inner 12, thumb 24 and margin 18.
        innerRadius = dpToPx(context, 4);
        thumbRadius = dpToPx(context, 8);
        // dpToPx returns an int, so the halving is integer division: 30 / 2 = 15 at density 3, but
        // 15 / 2 = 7 at density 1.5.
        barRadius = dpToPx(context, 10) / 2;
        barMargin = dpToPx(context, 6);

        initPaints();
    }

    private void initPaints() {
        unreachedPaint.setColor(unreachedColor);
        unreachedPaint.setStrokeWidth(dpToPx(context, 1));
        unreachedPaint.setDither(true);
        unreachedPaint.setAntiAlias(true);
        unreachedPaint.setStyle(Paint.Style.FILL);

        reachedPaint.setColor(context.getResources().getColor(R.color.blue));
        reachedPaint.setStrokeWidth(dpToPx(context, 1));
        reachedPaint.setAntiAlias(true);
        reachedPaint.setDither(true);
        reachedPaint.setStyle(Paint.Style.FILL);

        thumbInnerPaint.setColor(Color.WHITE);
        thumbInnerPaint.setAntiAlias(true);
        thumbInnerPaint.setStyle(Paint.Style.FILL);

        thumbPaint.setColor(context.getResources().getColor(R.color.blue));
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

        // 文字paint
        int textSize = spToPx(context, 11);
        textPaint.setColor(context.getResources().getColor(R.color.blue));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float ratio = progress / 100f;
        int viewHeight = getMeasuredHeight();
        int progressBarWidth = getMeasuredWidth();
        // Leaves 2 * barMargin empty at each end so the thumb and text have room at 0% and 100%.
        progressWidth = progressBarWidth - barMargin * 4;
        // The bar's centre line sits one thumb radius above the bottom, so the thumb touches the
        // bottom edge.
        barY = viewHeight - thumbRadius;
        // A width of 1000 at density 3 gives progressWidth 928, and 50% puts reachToX at 464 + 36
        // = 500.
        float reachToX = progressWidth * ratio + barMargin * 2;

        // 文字
        String progressStr = progress + "%";
        Rect rect = new Rect();
        textPaint.getTextBounds(progressStr, 0, progressStr.length(), rect);

        textHeight = rect.height();
        textWidth = rect.width();
        // Places the text baseline above the thumb. With a height of 120 at density 3, barY is 96
        // and the fixed part is 96 - 6 - 12 - 36 = 42, plus half the text height.
        float textY = barY - innerRadius / 2 - thumbRadius / 2 - barMargin * 2 + textHeight / 2;
        // Centres the text on the thumb; textWidth / 2 is integer division.
        canvas.drawText(progressStr, reachToX -  textWidth / 2, textY, textPaint);

        // reached bar
        RectF reachedRect = new RectF(barMargin * 2, barY - barRadius, reachToX, barY + barRadius);
        canvas.drawRoundRect(reachedRect, barRadius, barRadius, reachedPaint);

        // unreached bar
        RectF unReachedRect = new RectF(reachToX, barY - barRadius, progressWidth + barMargin * 2, barY + barRadius);
        canvas.drawRoundRect(unReachedRect, barRadius, barRadius, unreachedPaint);

        // 圆circle
        thumbRect = new RectF(reachToX - thumbRadius, barY - thumbRadius, reachToX + thumbRadius, barY + thumbRadius);
        innerThumbRect = new RectF(reachToX - innerRadius, barY - innerRadius, reachToX + innerRadius, barY + innerRadius);
        // The white inner disc is drawn second so it covers the centre of the blue one.
        canvas.drawArc(thumbRect,0,360,true,thumbPaint);
        canvas.drawArc(innerThumbRect,0,360,true,thumbInnerPaint);
    }

    /**
     * Stored unclamped; only values from 0 to 100 keep the thumb on the track, and 150 would put
     * reachToX past the right end.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating.
        return (int) (dp * scale + 0.5f);
    }

    public static int spToPx(Context context, float spValue) {
        final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                context.getResources().getDisplayMetrics());
        // Truncates rather than rounds, so 30.25 becomes 30.
        return (int) scale;
    }
}
