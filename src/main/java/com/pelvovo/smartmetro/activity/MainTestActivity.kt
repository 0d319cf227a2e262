package com.pelvovo.smartmetro.activity

import android.os.Bundle

import com.pelvovo.smartmetro.BaseActivity.FullScreenActivity
import com.pelvovo.smartmetro.R

/**
 * Only sets its layout; everything else comes from FullScreenActivity.
 */
class MainTestActivity : FullScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_test)
    }
}
