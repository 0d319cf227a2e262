/*
 * Adds swipe-right-to-close to every subclass by wrapping its content in a SlidingLayout after
 * BaseActivity has set the content view, unless isSlidingEnabled returns false.
 */
package com.pelvovo.smartmetro.BaseActivity;

import android.os.Bundle;

public abstract class SlidingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSlidingEnabled()) {
            new SlidingLayout(this).attachToActivity(this);
        }
    }

    /**
     * 是否使用右滑动关闭页面
     *
     * 子类若要关闭右滑动，需要重写此方法
     *
     * @return 是否允许使用Activity右滑动关闭页面
     */
    protected boolean isSlidingEnabled() {
        return true;
    }
}
