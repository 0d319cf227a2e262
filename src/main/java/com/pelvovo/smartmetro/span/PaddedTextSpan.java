/*
 * Replaces a text range with the same text, reserving 24 extra pixels of width and redrawing the
 * text vertically centred in its line.
 */
package com.pelvovo.smartmetro.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class PaddedTextSpan extends ReplacementSpan {
    private RectF bounds;
    private float padding;
    private Context context;

    public PaddedTextSpan(Context context) {
        this.context = context;
        this.padding = 24;
        this.bounds = new RectF();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Centres the glyphs between top and bottom. With top 0, bottom 40, ascent -30 and descent
        // 10, 20 - (-20)/2 gives 30, and the extra 4 lowers it to 34.
        float baseline = ((top + bottom) / 2 - (paint.descent() + paint.ascent()) / 2);
        canvas.drawText(text, start, end, Math.round(x), (int) baseline + 4, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The padding only widens the span; draw starts the text at x, so the extra space follows
        // the text.
        return Math.round(paint.measureText(text, start, end) + this.padding);
    }
}
