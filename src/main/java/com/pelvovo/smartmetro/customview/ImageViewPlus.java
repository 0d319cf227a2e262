/*
 * Image view that can draw its bitmap clipped to a circle or a rounded rectangle inside an
 * optional border, using the shape, border colour, border width and corner radius from its
 * ImageViewPlus attributes. onDraw turns the drawable into a bitmap and builds or reuses a
 * BitmapShader scaled to the area inside the border. It then strokes the border, shifts the canvas
 * by the border width and fills the shape with the shader. Shape 0, or a drawable that is neither
 * a bitmap nor a colour, falls back to normal ImageView drawing.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.pelvovo.smartmetro.R;

public class ImageViewPlus extends AppCompatImageView {

    private static final int DEFAULT_BORDER_COLOR = 0;
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_RADIUS = 0;
    /**
     * Shape values read from attribute index 3: 0 draws as a plain ImageView, 1 draws a circle, 2
     * draws a rounded rectangle.
     */
    private static final int DEFAULT_SHAPE = 0;
    private static final int SHAPE_ROUND = 1;
    private static final int SHAPE_RECT = 2;

    private Paint fillPaint;
    private Paint borderPaint;
    private Bitmap sourceBitmap;
    private BitmapShader shader;
    private int shape;
    private int borderColor;
    private int borderWidth;
    private int radius;
    private RectF rf = new RectF();
    private RectF rf2 = new RectF();
    private Canvas canvas;
    private Matrix m = new Matrix();

    public ImageViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Indices into the ImageViewPlus styleable are 0 border colour, 1 border width, 2 corner
        // radius and 3 shape; with the 0 defaults, the dpToPx fallbacks are 0 px.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewPlus);
        shape = a.getInt(3, DEFAULT_SHAPE);
        borderColor = a.getColor(0, DEFAULT_BORDER_COLOR);
        borderWidth = a.getDimensionPixelSize(1, dpToPx(DEFAULT_BORDER_WIDTH));
        radius = a.getDimensionPixelSize(2, dpToPx(DEFAULT_RADIUS));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = toBitmap(getDrawable());
        this.canvas = canvas;
        if (bitmap == null || shape == DEFAULT_SHAPE) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // A circle uses a square the size of the shorter side, anchored at the top-left; the
        // rectangle keeps the full width and height.
        w = Math.min(w, h);
        h = w;
        float width = (shape == SHAPE_ROUND ? w : getWidth());
        float height = (shape == SHAPE_ROUND ? w : getHeight());
        float halfborderWidth = borderWidth / 2.0f;
        float dobPad = borderWidth * 2;
        // The shader is rebuilt only when the drawable gives a bitmap not equal to the cached one,
        // and it is rescaled on every draw.
        if (shader == null || !bitmap.equals(sourceBitmap)) {
            sourceBitmap = bitmap;
            shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        if (shader != null) {
            // Scales the bitmap to the area inside both borders: a 100 px square view with a 4 px
            // border and a 200 px bitmap gives (100 − 8) / 200 = 0.46.
            m.setScale((width - dobPad) / bitmap.getWidth(), (height - dobPad) / bitmap.getHeight());
            shader.setLocalMatrix(m);
        }
        fillPaint.setShader(shader);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // With no border width the stroke colour is transparent.
        borderPaint.setColor(borderWidth > 0 ? borderColor : 0);
        if (shape == SHAPE_ROUND) {
            float centerX = w / 2.0f;
            float centerY = h / 2.0f;
            // Example with w 100 and border 4: the stroke circle has radius 48, so its 4 px band
            // spans 46 to 50 from the centre. After translating by 4, the fill circle at (46, 46)
            // with radius 46 covers the shader's 0 to 92 area.
            float radius = (w / 2.0f) - halfborderWidth;
            canvas.drawCircle(centerX, centerY, radius, borderPaint);
            canvas.translate(borderWidth, borderWidth);
            canvas.drawCircle(centerX - borderWidth, centerY - borderWidth, (w / 2.0f) - borderWidth, fillPaint);
        } else if (shape == SHAPE_RECT) {
            // The stroke rectangle is inset by half the border so the whole stroke stays inside
            // the view; the fill rectangle, drawn after the translate, matches the scaled bitmap's
            // size.
            rf.set(halfborderWidth, halfborderWidth, width - halfborderWidth, height - halfborderWidth);
            rf2.set(0, 0, width - dobPad, height - dobPad);
            // Corner radii shrink by half the border width and by the full border width, and never
            // go below 0: radius 10 with border 4 gives 8 and 6.
            float rd1 = radius - halfborderWidth > 0 ? radius - halfborderWidth : 0;
            float rd2 = radius - borderWidth > 0 ? radius - borderWidth : 0;
            canvas.drawRoundRect(rf, rd1, rd1, borderPaint);
            canvas.translate(borderWidth, borderWidth);
            canvas.drawRoundRect(rf2, rd2, rd2, fillPaint);
        }
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.invalidate();
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25 + 0.5, which truncates to 8.
     */
    private int dpToPx(int pixels) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (pixels * dm.density + 0.5f);
    }

    //转换Bitmap
    private Bitmap toBitmap(Drawable d) {
        // A BitmapDrawable returns its own bitmap, and a ColorDrawable is painted into a new
        // ARGB_8888 bitmap the size of its bounds on each call. Any other drawable gives null,
        // which sends onDraw down the plain ImageView path.
        Bitmap bitmap = null;
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        } else if (d instanceof ColorDrawable) {
            Rect rect = d.getBounds();
            int color = rect.right - rect.left;
            int h = rect.bottom - rect.top;
            int c = ((ColorDrawable) d).getColor();
            bitmap = Bitmap.createBitmap(color, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c));
            return bitmap;
        }

        return null;
    }
}
