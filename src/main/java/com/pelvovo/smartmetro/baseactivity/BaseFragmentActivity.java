package com.pelvovo.smartmetro.baseactivity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the older main screen (the tab host).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
