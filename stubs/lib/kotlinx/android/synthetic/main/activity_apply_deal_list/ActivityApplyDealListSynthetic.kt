// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_apply_deal_list.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityApplyDealListSynthetic")
package kotlinx.android.synthetic.main.activity_apply_deal_list

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.RelativeLayout
import android.support.v7.widget.Toolbar
import com.pelvovo.smartmetro.R

val Activity.main_content: RelativeLayout get() = findViewById<RelativeLayout>(R.id.main_content)!!
val Activity.rl_empty: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_empty)!!
val Activity.swipe_container: SwipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
