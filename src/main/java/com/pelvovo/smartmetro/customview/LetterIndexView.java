/*
 * Draws a vertical strip of 27 index rows, a star and then A to Z, and turns touches on it into a
 * selected row. onDraw and onTouchEvent use the same row-height formula, so the row a touch maps
 * to is the row drawn under the finger. A touch sets selectedIndex, shows the letter in an
 * optional dialog TextView and passes it to the UpdateListViewListener. selectLetter moves the
 * highlight from code without calling the listener.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

public class LetterIndexView extends View {

    private Paint paint = new Paint();;

    private TextView textViewDialog;
    /**
     * -1 means no row is highlighted; any other value is an index into indexLetters, and that row
     * is drawn in blue.
     */
    private int selectedIndex = -1;

    /**
     * Shared by every instance and read by onDraw, onTouchEvent and selectLetter; its length sets
     * the row height, so adding or removing entries changes the layout.
     */
    public static String[] indexLetters = {"★", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public void setTextViewDialog(TextView textViewDialog) {
        this.textViewDialog = textViewDialog;
    }

    public LetterIndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        paint.setTextSize(Util.convertSpToPixels(context, 10));
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The row height is the view height split 27 ways, minus 5. For an 810px view, 810 / 27 -
        // 5 = 25, so row i has its baseline at 25 * (i + 1) + 54: 79 for the star and 729 for Z.
        int item_height = getHeight() / indexLetters.length - 5;
        for (int i = 0; i < indexLetters.length; i++) {
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#409bee"));
            } else {
                paint.setColor(Color.WHITE);
            }
            // Centres each glyph horizontally by its own measured width.
            float posX = (getWidth() - paint.measureText(indexLetters[i])) / 2;
            float posY = item_height * (i + 1) + indexLetters.length * 2;
            canvas.drawText(indexLetters[i], posX, posY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch Y is mapped to a row with the same row height and offset that onDraw uses. Results
        // outside 0..26 are dropped by the range check below.
        int item_height = getHeight() / indexLetters.length - 5;
        // Inverts the baseline formula. In an 810px view, a touch at y = 100 gives (100 - 54) / 25
        // = 1.84, truncated to 1, which is "A". The cast truncates toward zero, so a touch up to
        // one row height above the first row still gives 0.
        int index = (int) ((event.getY() - indexLetters.length * 2) / (float) item_height);
        // On release the dialog is hidden whatever row the finger ended on, even outside the
        // strip.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (textViewDialog != null)
                textViewDialog.setVisibility(GONE);
        }
        Log.e("LetterIndexView", "ACTION  == " + event.getAction());

        if (index > -1 && index < indexLetters.length) {
            String indexStr = indexLetters[index];
            // A down or move on an in-range row updates the dialog, the listener and the
            // highlight, so dragging reports each row that a move event lands on.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                this.setBackground(getResources().getDrawable(R.mipmap.firstindex_bg));
                if (index > -1 && index < indexLetters.length) {
                    if (textViewDialog != null) {
                        textViewDialog.setVisibility(VISIBLE);
                        textViewDialog.setText(indexStr);
                    }
                    if (updateListViewListener != null) {
                        updateListViewListener.updateListView(indexStr);
                    }
                    // The highlight stays after release; only another touch or selectLetter
                    // changes it.
                    selectedIndex = index;
                }
            } else {
                this.setBackground(getResources().getDrawable(R.mipmap.firstindex_bg));
            }
            invalidate();
        }
        // Always consumes the event so the view receives the rest of the gesture, including the UP
        // that hides the dialog.
        return true;
    }

    private UpdateListViewListener updateListViewListener;

    public void setUpdateListView(UpdateListViewListener updateListView) {
        this.updateListViewListener = updateListView;
    }

    public interface UpdateListViewListener {
        void updateListView(String indexStr);
    }

    /**
     * Matches the character code against the first char of each entry, so 'C' (67) selects index
     * 3. With no match the highlight stays as it was and no redraw happens. The listener is never
     * called from here.
     */
    public void selectLetter(int letter) {
        for (int i = 0; i < indexLetters.length; i++) {
            if (letter == indexLetters[i].charAt(0)) {
                selectedIndex = i;
                invalidate();
                return;
            }
        }
    }
}
