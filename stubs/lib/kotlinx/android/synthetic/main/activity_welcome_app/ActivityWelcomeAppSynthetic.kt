// Stand-in for the retired kotlin-android-extensions plugin: the views of layout/activity_welcome_app.xml that Kotlin code reaches as synthetic properties.
@file:JvmName("ActivityWelcomeAppSynthetic")
package kotlinx.android.synthetic.main.activity_welcome_app

import android.app.Activity
import android.widget.VideoView
import com.pelvovo.smartmetro.R

val Activity.videoView: VideoView get() = findViewById<VideoView>(R.id.videoView)!!
