// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_apply_deal_detail.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityApplyDealDetailSynthetic")
package kotlinx.android.synthetic.main.activity_apply_deal_detail

import android.app.Activity
import android.widget.RelativeLayout
import android.support.v7.widget.Toolbar
import com.pelvovo.smartmetro.R

val Activity.main_content: RelativeLayout get() = findViewById<RelativeLayout>(R.id.main_content)!!
val Activity.rl_contact: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_contact)!!
val Activity.rl_question_suggest: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rl_question_suggest)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
