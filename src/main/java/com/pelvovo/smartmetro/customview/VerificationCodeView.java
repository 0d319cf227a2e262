/*
 * Shows a row of square TextView boxes, one per code character, fed by a single EditText with its
 * cursor hidden, both inflated from a layout. Construction reads the styled attributes, falls back
 * to drawable resources for the divider and the box backgrounds, then builds the boxes, adds them
 * to the container and hooks up the text and key listeners. Each character typed into the EditText
 * is copied into the first empty box, and the EditText is emptied again, so the boxes hold the
 * real state. A delete key press clears the last filled box. The box with the focused background
 * marks where the next character lands, and a listener is told of every fill and every delete.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;

public class VerificationCodeView extends RelativeLayout {

    /**
     * Number of boxes, and also the EditText's maximum input length. It is read from index 3 of
     * the styleable array with a default of 1, and setEtNumber can replace it.
     */
    private int codeLength;
    /**
     * Width and height of each box in pixels. The default of 42 passed to getDimensionPixelSize is
     * returned unchanged, so it counts as pixels, not dp.
     */
    private int itemSize;
    private Drawable dividerDrawable;
    private float textSize;
    private int textColor;
    private Drawable focusedBackground;
    private Drawable normalBackground;

    private LinearLayout containerLayout;
    /**
     * Receives every keystroke but is cleared after each change, so it only ever holds what was
     * just typed.
     */
    private EditText editText;
    private TextView[] codeViews;
    /**
     * Kept as a field so setEtNumber can remove this same instance before setupViews adds it
     * again.
     */
    private CodeTextWatcher textWatcher = new CodeTextWatcher();
    private OnCodeInputListener inputListener;

    public VerificationCodeView(Context context,AttributeSet attrs) {
        this(context, attrs,0);
    }

    public VerificationCodeView(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        initAttributes(context,attrs,defStyleAttr);
    }


    private void initAttributes(Context context,AttributeSet attrs,int defStyleAttr) {
        // Attaches the inflated layout to this view, which must happen before the findViewById
        // calls below can find anything.
        LayoutInflater.from(context).inflate(R.layout.layout_identifying_code,this);
        containerLayout = (LinearLayout) findViewById(R.id.container_et);
        editText = (EditText) findViewById(R.id.et);
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.VerificationCodeView,defStyleAttr,0);
        codeLength = a.getInteger(3,1);
        itemSize = a.getDimensionPixelSize(6,42);
        dividerDrawable = a.getDrawable(2);
        // The 16sp default is converted to pixels because getDimensionPixelSize returns pixels,
        // and buildCodeViews later applies textSize with COMPLEX_UNIT_PX.
        textSize = a.getDimensionPixelSize(5,(int)spToPx(16,context));
        textColor = a.getColor(4, Color.BLACK);
        focusedBackground = a.getDrawable(0);
        normalBackground = a.getDrawable(1);
        a.recycle();

        //初始化分隔图样式
        if(dividerDrawable == null){
            dividerDrawable = context.getResources().getDrawable(R.drawable.shape_divider_identifying);
        }
        //选中时的样式
        if(focusedBackground == null){
            focusedBackground = context.getResources().getDrawable(R.drawable.shape_icv_et_bg_focus);
        }
        //未选中时的样式
        if(normalBackground == null){
            normalBackground = context.getResources().getDrawable(R.drawable.shape_icv_et_bg_normal);
        }
        // Runs only after every drawable has been resolved, because buildCodeViews and setText
        // read focusedBackground and normalBackground.
        setupViews();
    }

    /**
     * 初始化各个控件
     */
    private void setupViews() {
        // 初始化验证码view
        buildCodeViews(getContext(),codeLength, itemSize,dividerDrawable,textSize,textColor);
        // 添加到布局
        addCodeViews(codeViews);
        // 输入时与删除监听
        setupKeyListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A wrap_content style AT_MOST height is forced to exactly 50dp. For example, at density
        // 2.0 that gives 100px. EXACTLY and UNSPECIFIED specs pass through unchanged.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if(mode == MeasureSpec.AT_MOST){
            int defaultHeight = (int) dpToPx(50,getContext());
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultHeight,MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void buildCodeViews(Context context, int length,int width,Drawable dividerDrawable,float textSize,int textColor){
        // The EditText only collects input, and the visible characters live in the boxes, so its
        // cursor is hidden.
        editText.setCursorVisible(false);
        // 设置最大输入长度
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        if(dividerDrawable != null){
            // Bounds are set to the drawable's minimum size so the LinearLayout draws the gap
            // between boxes at that size.
            dividerDrawable.setBounds(0,0,dividerDrawable.getMinimumWidth(),dividerDrawable.getMinimumHeight());
            containerLayout.setDividerDrawable(dividerDrawable);
        }
        codeViews = new TextView[length];
        TextView textView;
        for(int i=0;i<codeViews.length;i++){
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
            textView.setTextColor(textColor);
            // The same value sets both width and height, which keeps each box square.
            textView.setWidth(width);
            textView.setHeight(width);
            // 设置第一个item的背景为选中样式
            if(i == 0){
                textView.setBackgroundDrawable(focusedBackground);
            }else{
                textView.setBackgroundDrawable(normalBackground);
            }
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Boxes never take focus, so key input keeps going to the EditText.
            textView.setFocusable(false);
            codeViews[i]=textView;
        }
    }

    private void addCodeViews(TextView[] codeViews){
        for(int i=0;i<codeViews.length;i++){
            containerLayout.addView(codeViews[i]);
        }
    }

    private void setupKeyListener(){
        editText.addTextChangedListener(textWatcher);
        // setOnKeyListener replaces any earlier key listener, so calling setupViews again still
        // leaves just one.
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of a delete key is handled, so one press clears one box
                // rather than two (down and up).
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                    deleteLastCode();
                    return true;
                }
                return false;
            }
        });
    }

    private class CodeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputContent =  s.toString();
            // The empty check matters: editText.setText("") below fires this watcher again with
            // empty text, and that pass must do nothing.
            if(inputContent != null && !inputContent.equals("")){
                // Each character is placed on its own, so several characters arriving at once fill
                // several boxes in order. Once every box is full, setText finds no empty box and
                // any extra character is dropped.
                for(int i=0;i<inputContent.length();i++){
                    setText(String.valueOf(inputContent.charAt(i)));
                }
                // setText完再次清空edittext，使下次能检测输入
                editText.setText("");
            }
        }
    }

    /**
     * 设置文本
     * @param text 文本内容
     */
    private void setText(String text){
        TextView textView;
        int currentFocused = 0;
        // Scans from the first box for one whose trimmed text is empty, and stops after filling
        // it. If all boxes are full, nothing changes and no callback fires.
        for(int i=0;i<codeViews.length;i++){
            textView = codeViews[i];
            String viewContent = textView.getText().toString().trim();
            if(viewContent.equals("")){
                currentFocused = i;
                // 填入内容
                textView.setText(text);

                // Fires for every character placed, not only when the last box fills, so a
                // listener has to check getInputContent to know the code is complete.
                if(inputListener != null){
                    inputListener.onCodeComplete();
                }

                textView.setBackgroundDrawable(normalBackground);

                // 设置下一个item的背景为选中样式
                if(currentFocused < codeLength - 1){
                    codeViews[(currentFocused + 1)].setBackgroundDrawable(focusedBackground);
                }
                break;
            }
        }
    }

    /**
     * 删除验证码
     */
    private void deleteLastCode(){
        TextView textView;
        int currentFocused = 0;
        // Scans backwards and clears only the last non-empty box. If every box is empty, nothing
        // happens and onCodeDelete is not called.
        for (int i = (codeViews.length - 1); i >= 0; i--){
            textView = codeViews[i];
            String viewContent = textView.getText().toString().trim();
            if (viewContent.equals("")){
                continue;
            }else{
                textView.setText("");
                currentFocused = i;
                if(inputListener != null){
                    inputListener.onCodeDelete();
                }
                //当前删除的View应为选中状态，其他都是未选中状态
                textView.setBackgroundDrawable(focusedBackground);
                //并将后一个textview的背景改为未选中状态
                if(currentFocused < codeLength - 1){
                    codeViews[(currentFocused + 1)].setBackgroundDrawable(normalBackground);
                }
                break;
            }
        }
    }

    /**
     * 获得输入验证码
     * @return String
     */
    public String getInputContent(){
        // Joins the trimmed text of every box. Empty boxes add nothing, so the result's length
        // equals the number of filled boxes.
        StringBuffer buffer = new StringBuffer();
        for(TextView textView : codeViews){
            buffer.append(textView.getText().toString().trim());
        }
        return buffer.toString();
    }

    /**
     * 设置edittext 输入框的数量
     *@param etNum edittext 输入框的数量
     */
    public void setEtNumber(int etNum) {
        this.codeLength = etNum;
        // Removing the watcher first keeps setupViews from registering a second one, which would
        // handle each character twice.
        editText.removeTextChangedListener(this.textWatcher);
        // Drops the old boxes along with anything typed. For example, setEtNumber(6) rebuilds six
        // empty boxes and sets the length filter to 6.
        containerLayout.removeAllViews();
        setupViews();
    }

    public int getEtNumber() {
        return this.codeLength;
    }

    public interface OnCodeInputListener {
        public void onCodeComplete();
        public void onCodeDelete();
    }

    /**
     * Holds a single listener, so a later call replaces the earlier one.
     */
    public void setInputCompleteListener(OnCodeInputListener listener){
        this.inputListener = listener;
    }

    public float dpToPx(float dp,Context context) {
        Resources r = context.getResources();
        // Scales by display density. For example, 50dp at density 3.0 gives 150px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
        return px;
    }

    public float spToPx(float sp,Context context) {
        Resources r = context.getResources();
        // Unlike dp, sp also applies the user's font scale.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,r.getDisplayMetrics());
        return px;
    }

    /**
     * 请求焦点
     */
    public void requestInputFocus(){
        // Makes the EditText focusable from code and in touch mode before asking for focus, so
        // typed keys reach it and from there the boxes.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }
}
