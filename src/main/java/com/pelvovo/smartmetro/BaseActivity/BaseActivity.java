/*
 * Sets up the shared behaviour of the app's activities: portrait orientation, a status bar laid
 * out under the content, Calligraphy fonts, JAnalytics page timing and registration with
 * ActivityStack. onCreate applies the status bar style first. It tries a vendor-specific
 * dark-status-bar flag by reflection and falls back to platform flags when that fails. Subclasses
 * call setPaddingBar to push a view below the status bar. The static helpers can be used without
 * an instance, and login results are passed on to Util in onActivityResult.
 */
package com.pelvovo.smartmetro.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.stack.ActivityStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Both fields point to this activity once onCreate has run, and activityContext is the one
     * passed on to login-result handling.
     */
    protected Context activityContext, mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyStatusBarStyle(getWindow());
        activityContext = mContext = this;
        // Only API 19 to 22 get this: content is laid out under the status bar and both system
        // bars are made translucent, while API 23 and later keep the light-status-bar flags set by
        // applyStatusBarStyle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Paired with ActivityStack.unregister in onDestroy, so each created activity is
        // registered for exactly its lifetime.
        ActivityStack.register(this, getClass());
    }


    /**
     * The view's layout params must be FrameLayout.LayoutParams, or the cast throws
     * ClassCastException; its top margin becomes the status bar height, so the view sits just
     * below a translucent bar.
     */
    public void setPaddingBar(View paddingBar) {
        FrameLayout.LayoutParams statusBarParams = (FrameLayout.LayoutParams) paddingBar.getLayoutParams();
        statusBarParams.topMargin = getStatusBarHeight();
        paddingBar.setLayoutParams(statusBarParams);
    }

    /**
     * 获取状态栏高度
     *
     * @return
     */
    public int getStatusBarHeight() {
        // Stays 0 when the platform defines no status_bar_height dimension; otherwise it is the
        // height in pixels for the current density.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.e("status_bar_height", result + "px");
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Page start is reported here and page end in onStop, so each pair spans one visible
        // period of the activity.
        JAnalyticsInterface.onPageStart(this, getClass().getCanonicalName());
    }

    @Override
    protected void onStop() {
        JAnalyticsInterface.onPageEnd(this, getClass().getCanonicalName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.unregister(this);
    }

    @Override
    protected void onResume() {
      //应用内统计页面
        MyApplication.analyticsTracker.onPageResume(getClass().getCanonicalName());
        super.onResume();
    }

    @Override
    protected void onPause() {
       //应用内统计页面
        MyApplication.analyticsTracker.onPagePause(getClass().getCanonicalName());
        super.onPause();
    }

    /**
     * 应用字体
     *
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view inflated
        // through this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The window argument is only used for the status bar colour, and every other call here works
     * on getWindow().
     */
    public void applyStatusBarStyle(Window window) {
        if (!setStatusBarDarkMode(getWindow(), true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Alpha 65 out of 255 gives a black status bar at about 25% opacity.
                window.setStatusBarColor(Color.argb(65, 0x00, 0x00, 0x00));
            }
        }
    }

    /**
     * 设置全屏
     *
     * @param window
     */
    public void setFullscreen(Window window) {
        // Replaces all system UI visibility flags with LAYOUT_FULLSCREEN alone, which clears any
        // light-status-bar flag set earlier.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 通过反射设置MIUI状态栏深色模式
     */
    public static boolean setStatusBarDarkMode(Window window, boolean darkMode) {
        // True only when the window is non-null and the reflective lookups and invoke all succeed;
        // a null window returns false.
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // The class is looked up by name, so on devices without it the exception path
                // returns false at once and the decor flags below are never set.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkMode) {
                    // Dark mode passes the flag as both arguments, and the other branch passes 0
                    // first with the flag as the second argument.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                result = true;
            } catch (Exception e) {
                return false;
            }
            try {
                // Runs only after the vendor call succeeded, and any failure here is ignored so
                // the method still returns true.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * i and j are dp values turned into pixels for each tab's left and right margin: with a
     * display density of 3, i = 4 gives a 12 px left margin.
     */
    public static void setTabSpacing(TabLayout tabLayout, int i, int j) {
        Field field = null;
        Class tabLayoutClass = tabLayout.getClass();
        try {
            // The private field is found by name, and if it is absent the stack trace is printed
            // and the method changes nothing.
            field = tabLayoutClass.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (field != null) {
            field.setAccessible(true);
            LinearLayout linearLayout = null;
            try {
                linearLayout = (LinearLayout) field.get(tabLayout);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            int dpMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, Resources.getSystem().getDisplayMetrics());
            int dpPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, j, Resources.getSystem().getDisplayMetrics());
            if (linearLayout != null) {
                for (int i1 = 0; i1 < linearLayout.getChildCount(); ++i1) {
                    View child = linearLayout.getChildAt(i1);
                    // These paddings are raw pixels, not dp, and are applied whatever i and j are.
                    child.setPadding(0, 0, 10, 10);
                    // Zero width with weight 1 makes the tabs share the strip's width equally, and
                    // it replaces whatever params each tab had.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    layoutParams.leftMargin = dpMargin;
                    layoutParams.rightMargin = dpPadding;
                    child.setLayoutParams(layoutParams);
                    child.invalidate();
                }
            }
        }
    }

    /**
     * 调用登录页，返回时出发
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, and Util.onActivityLogin decides
        // which ones it handles.
        Util.onActivityLogin(requestCode, resultCode, data, activityContext);
    }
}
