// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_terms_service.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityTermsServiceSynthetic")
package kotlinx.android.synthetic.main.activity_terms_service

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import android.widget.TextView
import com.pelvovo.smartmetro.R

val Activity.toolbar_terms: Toolbar get() = findViewById<Toolbar>(R.id.toolbar_terms)!!
val Activity.tv_cancel: TextView get() = findViewById<TextView>(R.id.tv_cancel)!!
val Activity.tv_consent: TextView get() = findViewById<TextView>(R.id.tv_consent)!!
val Activity.webview_terms: WebView get() = findViewById<WebView>(R.id.webview_terms)!!
