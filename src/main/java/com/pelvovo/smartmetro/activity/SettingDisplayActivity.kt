/*
 * Lets the user pick the default startup tab from two names and keeps the choice in shared
 * preferences under settingChooseTabIndex. The stored value differs from the list position, so
 * every read here goes through loadTabIndex and every write through saveTabIndex, which convert
 * between the two. loadTabIndex also writes the current name into the label.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.application.MyApplication

class SettingDisplayActivity : BaseActivity() {
    /**
     * Only positions 0 and 1 exist, so saveTabIndex stores either 0 or 2.
     */
    private val tabNames = arrayOf<CharSequence>("首页", "乘车")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_display)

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
        // Called here only to fill the label from preferences; its return value is not used.
        loadTabIndex()
        setPaddingBar(findViewById(R.id.layout_header_drawer))
        findViewById<RelativeLayout>(R.id.rl_choose_tab).setOnClickListener {
            AlertDialog.Builder(this@SettingDisplayActivity)
                .setTitle("选择默认启动页")
                .setSingleChoiceItems(tabNames, loadTabIndex(), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, position: Int) {
                        saveTabIndex(position)
                        findViewById<TextView>(R.id.tv_default__tab).text = tabNames[position]
                        di?.dismiss()
                    }
                })
                .show()
        }
    }

    /**
     * Example: a stored 2 becomes position 1 and the label shows the second name; a stored 0 or 1
     * is used as is.
     */
    private fun loadTabIndex(): Int {
        // 存储值 2 对应选项 1
        var tabIndex = MyApplication.userInfoPrefs.getInt("settingChooseTabIndex", 0)
        if (tabIndex == 2) {
            tabIndex = 1
        }
        findViewById<TextView>(R.id.tv_default__tab).text = tabNames[tabIndex]
        return tabIndex
    }

    private fun saveTabIndex(index: Int) {
        // 选项 1 以存储值 2 保存
        var tabIndex = index
        if (index == 1) {
            tabIndex = 2
        }
        // apply writes asynchronously, but the click handler sets the label itself, so the screen
        // does not wait for the write.
        MyApplication.prefsEditor.putInt("settingChooseTabIndex", tabIndex).apply()
    }
}
