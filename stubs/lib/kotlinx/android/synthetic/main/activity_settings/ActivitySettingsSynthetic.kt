// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_settings.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivitySettingsSynthetic")
package kotlinx.android.synthetic.main.activity_settings

import android.app.Activity
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.widget.Toolbar
import com.pelvovo.smartmetro.R

/**
 * Each access repeats findViewById and throws on a missing view, where the
 * kotlin-android-extensions plugin caches found views per Activity.
 */
val Activity.rl_about: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_about)!!
val Activity.rl_account: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_account)!!
val Activity.rl_api: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_api)!!
val Activity.rl_cache_clear: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_cache_clear)!!
val Activity.rl_display: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_display)!!
val Activity.rl_exit_login: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_exit_login)!!
val Activity.rl_help_feedback: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_help_feedback)!!
val Activity.rl_market: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_market)!!
val Activity.rl_push: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_push)!!
val Activity.tv_cache_size: TextView get() = findViewById<TextView>(R.id.tv_cache_size)!!
val Activity.tv_version: TextView get() = findViewById<TextView>(R.id.tv_version)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
