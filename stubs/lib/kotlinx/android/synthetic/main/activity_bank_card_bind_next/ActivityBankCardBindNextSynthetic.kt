// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_bank_card_bind_next.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityBankCardBindNextSynthetic")
package kotlinx.android.synthetic.main.activity_bank_card_bind_next

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.Toolbar
import com.pelvovo.smartmetro.R

/**
 * Each access calls findViewById again and throws if absent, where the plugin caches views per
 * Activity.
 */
val Activity.tv_bank_card: EditText get() = findViewById<EditText>(R.id.tv_bank_card)!!
val Activity.tv_format: TextView get() = findViewById<TextView>(R.id.tv_format)!!
val Activity.tv_id_card: EditText get() = findViewById<EditText>(R.id.tv_id_card)!!
val Activity.tv_name: EditText get() = findViewById<EditText>(R.id.tv_name)!!
val Activity.tv_next: TextView get() = findViewById<TextView>(R.id.tv_next)!!
val Activity.tv_phone: EditText get() = findViewById<EditText>(R.id.tv_phone)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.tvtitle: TextView get() = findViewById<TextView>(R.id.tvtitle)!!
