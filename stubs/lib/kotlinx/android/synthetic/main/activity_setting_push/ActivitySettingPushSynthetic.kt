// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_setting_push.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivitySettingPushSynthetic")
package kotlinx.android.synthetic.main.activity_setting_push

import android.app.Activity
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.support.v7.widget.Toolbar
import com.pelvovo.smartmetro.R

val Activity.cb_open_push: CheckBox get() = findViewById<CheckBox>(R.id.cb_open_push)!!
val Activity.rl_push: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_push)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
