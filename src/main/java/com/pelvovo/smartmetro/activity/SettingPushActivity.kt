/*
 * Shows the push-notification settings screen: a toolbar whose back button closes the activity
 * with a slide animation, a status-bar padding view, and a checkbox bound to JPush. The checkbox
 * starts from JPush's stopped state, and any change to it stops or resumes push.
 */
package com.pelvovo.smartmetro.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import cn.jpush.android.api.JPushInterface

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R

import kotlinx.android.synthetic.main.activity_setting_push.*

class SettingPushActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_push)

        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)

        // Window.statusBarColor only exists from API 21, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
            }
        })

        //设置statusbar高度
        setPaddingBar(findViewById(R.id.v_statusbar_padding))

        val checkPush = findViewById<CheckBox>(R.id.cb_open_push)
        // The initial state is set before the listener is attached, so opening the screen never
        // calls resumePush or stopPush.
        checkPush.isChecked = !JPushInterface.isPushStopped(applicationContext)

        cb_open_push.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                JPushInterface.resumePush(applicationContext)
            } else {
                JPushInterface.stopPush(applicationContext)
            }
        }
        rl_push.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val cbPush = findViewById<CheckBox>(R.id.cb_open_push)
                // Flipping the checkbox here fires the change listener above, so tapping the row
                // and tapping the box take the same path.
                cbPush.isChecked = !findViewById<CheckBox>(R.id.cb_open_push).isChecked
            }
        })

    }

}
