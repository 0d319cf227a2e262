/*
 * Shows a string passed in the launching intent as a full-screen QR code, and closes when the
 * string is empty or when the user taps the root layout. onCreate reads the extra, showQrCode
 * renders a bitmap sized from the screen width, and setScreenBrightness raises this window's
 * brightness while it is shown.
 */
package com.pelvovo.smartmetro.activity.qrmetro

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.widget.ImageView
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.qrcode.QrCodeEncoder

class QrCodeFullActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // navigationBarColor exists only from Lollipop on, so older devices keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val color = Color.parseColor("#FFFFFF")
            window.navigationBarColor = color
        }

        setContentView(R.layout.activity_qr_code_full)
        val code = intent.getStringExtra("code")
        // finish() only schedules the close, so the click listener and brightness below are still
        // set when the code is empty.
        if (!TextUtils.isEmpty(code)){
            showQrCode(code = code)
        } else{
            finish()
        }

        findViewById<ConstraintLayout>(R.id.main_content).setOnClickListener {
            finish()
        }
        setScreenBrightness(255)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun showQrCode(code: String) {
        val fullCodeOffset = 0.55f
        val dp2sp = resources.displayMetrics
        // The bitmap width is 55% of the screen width in pixels; for example, a 1080-pixel-wide
        // screen gives (1080 × 0.55).toInt() = 594.
        val codeWidth = (dp2sp.widthPixels * fullCodeOffset).toInt()

        val qrCodeBitmap = QrCodeEncoder.createQrCodeBitmap(
                if (TextUtils.isEmpty(code)) "https://www.transit-app.example/" else code,
                codeWidth,
                "UTF-8",
                "H",
                "2",
                -0xffffff,
                0,
                null,
                null,
                0.0f
        )
        findViewById<ImageView>(R.id.iv_qr_code)
                .setImageBitmap(qrCodeBitmap)
    }

    private fun setScreenBrightness(brightness: Int) {
        val attributes = window.attributes
        // Window brightness takes a 0..1 fraction, so the 0..255 input is divided by 255; 255
        // gives 1.0, the maximum, for this window only.
        attributes.screenBrightness = brightness.toFloat() / 255.0f
        window.attributes = attributes
    }
}
