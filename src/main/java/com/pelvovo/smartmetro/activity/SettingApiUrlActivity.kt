/*
 * Settings screen that only sets up its layout and toolbar: a back arrow that finishes with a
 * slide-out animation, no title text, and a white status bar on Lollipop and later. No other views
 * are wired, so the screen shows only what activity_setting_api_url contains. Unlike the account
 * screen, it opens without checking for a login token and sends no requests.
 */
package com.pelvovo.smartmetro.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R

class SettingApiUrlActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_api_url)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF)
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
            }
        })

        setPaddingBar(findViewById(R.id.layout_header_drawer))
    }
}
