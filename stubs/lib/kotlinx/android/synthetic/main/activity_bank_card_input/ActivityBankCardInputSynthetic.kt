// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_bank_card_input.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityBankCardInputSynthetic")
package kotlinx.android.synthetic.main.activity_bank_card_input

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import com.pelvovo.smartmetro.R

val Activity.tv_id_card: EditText get() = findViewById<EditText>(R.id.tv_id_card)!!
val Activity.tv_name: EditText get() = findViewById<EditText>(R.id.tv_name)!!
val Activity.tv_next: TextView get() = findViewById<TextView>(R.id.tv_next)!!
val Activity.toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
val Activity.layout5: LinearLayout get() = findViewById<LinearLayout>(R.id.layout5)!!
