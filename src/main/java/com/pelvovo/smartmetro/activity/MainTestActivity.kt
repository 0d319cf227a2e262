package com.pelvovo.smartmetro.activity

import android.os.Bundle

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R

/**
 * Only sets its layout; everything else comes from BaseActivity.
 */
class MainTestActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_test)
    }
}
