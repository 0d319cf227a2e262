/*
 * Shows the settings screen: a toolbar with a back arrow, the app version, the current cache size,
 * and rows that either open sub-screens or act directly. Cache clearing and logout each go through
 * a confirmation dialog whose cancel button only dismisses it. Confirming a cache clear empties
 * MyApplication.appCache and the CacheManager cache, then refreshes the shown size. Confirming
 * logout returns RESULT_OK to the caller and closes the screen. The logout row is shown only while
 * a token is present.
 */
package com.pelvovo.smartmetro.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.CacheManager
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.application.MyApplication
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)//设置返回键可用
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        // statusBarColor exists from API 21, so older devices keep the default bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)//改变系统状态栏颜色
        }
        //设置监听
        toolbar.setNavigationOnClickListener { finish()
            // Called right after finish so the closing screen slides out with these animations
            // instead of the default transition.
            overridePendingTransition(R.animator.slide_in_left,R.animator.slide_right_out)
        }

        setPaddingBar(findViewById<View>(R.id.toolbar_fl))

        tv_version.text = getString(R.string.version) + " "+Util.getVersionName(activityContext)
        rl_about.setOnClickListener { startActivity(Intent(activityContext, AboutActivity::class.java)) }
        // Read once here; the clear handler below reads it again so the label matches the emptied
        // cache.
        tv_cache_size.text= CacheManager.getCacheSize(activityContext)
        rl_cache_clear.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否清理缓存？")
                    .setPositiveButton("确认") { dialog, _ ->
                        MyApplication.appCache.clear()
                        CacheManager.clearCache(activityContext)
                        MyApplication.showToast("清理完成。")
                        // Re-read after clearing so the row shows the new, smaller size.
                        tv_cache_size.text= CacheManager.getCacheSize(activityContext)
                        dialog.dismiss()
                        MyApplication.onCacheCleared(applicationContext)
                    }
                    .setNegativeButton("取消",  CacheClearCancelListener )
                    .create()
                    .show()


        }
        rl_exit_login.setOnClickListener { showLogoutDialog() }
        rl_account.setOnClickListener { startActivity(Intent(activityContext, SettingAccountActivity::class.java)) }
        rl_display.setOnClickListener { startActivity(Intent(activityContext, SettingDisplayActivity::class.java)) }
        rl_api.setOnClickListener { startActivity(Intent(activityContext, SettingApiUrlActivity::class.java)) }
        rl_market.setOnClickListener {
            try {
                // Opens this app's page in whichever store app handles market: links; if none is
                // installed, the exception is swallowed and the tap does nothing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
            }
        }
        rl_push.setOnClickListener { startActivity(Intent(activityContext, SettingPushActivity::class.java)) }
        rl_help_feedback.setOnClickListener { startActivity(Intent(activityContext, WebViewActivity::class.java)
                .putExtra("URL", "https://help.example/static/Questions&Suggestions.html")
                .putExtra("title", getString(R.string.help_feedback))) }
        // isEmpty treats null and empty alike, so with no token there is nothing to log out of and
        // the row is hidden.
        rl_exit_login.visibility=if(TextUtils.isEmpty(MyApplication.token)) View.GONE  else  View.VISIBLE
    }

    private fun showLogoutDialog() {
        //用AlertDialog标签
        val dlg = AlertDialog.Builder(this)
        dlg
                .setTitle("提示")  //设置对话框的标题
                .setMessage("是否确定退出登录？")   //设置对话框的内容
                    .setPositiveButton("确认") { dialog, _ ->
                    dialog.dismiss();
                    MyApplication.logout(activityContext)
                        // Set before finish so the caller receiving the result learns the user
                        // logged out.
                        setResult(Activity.RESULT_OK)
                    finish()

                    }
                .setNegativeButton("取消",  LogoutCancelListener)
        dlg.create().show()

    }
}
