// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_message_center_about.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityMessageCenterAboutSynthetic")
package kotlinx.android.synthetic.main.activity_message_center_about

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.RecyclerView
import com.pelvovo.smartmetro.R

/**
 * Each access repeats findViewById, throwing on a missing view; the plugin caches views per
 * Activity.
 */
val Activity.rl_empty: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_empty)!!
val Activity.swipe_container: SwipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!
val Activity.tv_toolbar: TextView get() = findViewById<TextView>(R.id.tv_toolbar)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
