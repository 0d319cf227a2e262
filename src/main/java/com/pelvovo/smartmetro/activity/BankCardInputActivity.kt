/*
 * Collects a name and ID card number, then on tap sends them from a background thread to a
 * channel-specific endpoint and opens the returned signing URL in another app. The two text
 * watchers keep canSubmit current and recolour the next button. isSubmitting blocks a second tap
 * until the worker's finally block clears it on the UI thread. Opening the screen with a data URI
 * counts as a finished binding, and a 425 result with RESULT_OK is passed back to the caller.
 */
package com.pelvovo.smartmetro.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.IdCardValidator
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.http.HttpRequest
import com.pelvovo.smartmetro.common.ChannelType

import kotlinx.android.synthetic.main.activity_bank_card_input.*

import java.net.HttpURLConnection
import java.net.URLEncoder

import org.json.JSONObject

/**
 * 银行卡已钱包信息设置界面
 */

class BankCardInputActivity : BaseActivity() {

    /**
     * Sent as the ChannelPay parameter on every bind request, whatever the channel.
     */
    private val channelPay = 25
    /**
     * Replaced by the "channel" intent extra in onCreate; it picks the endpoint, the extra
     * parameters and how the signing URL is built.
     */
    private var channelId = ChannelType.合肥地铁.code()
    /**
     * Recomputed by both text watchers; submitBindCard returns at once while it is false.
     */
    private var canSubmit = false
    /**
     * Set on the UI thread before the worker starts and cleared in the worker's finally block, so
     * even a thrown exception lets the button work again.
     */
    private var isSubmitting = false

    /**
     * Read from preferences under a key built by appending the stored Guid; it is empty when
     * either value is missing, and only the 温州地铁 channel sends it.
     */
    private var itpsToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card_input)
        channelId = intent.getIntExtra("channel", ChannelType.合肥地铁.code())
        itpsToken = MyApplication.userInfoPrefs.getString("nbwzitpstoken" + MyApplication.userInfoPrefs.getString("Guid", ""), "")
        // Without a token the login flow starts, and the return skips all toolbar and listener
        // setup.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginFromResult427(activityContext)
            return
        }
        // A data URI means the user came back from signing; finish() does not return, so the setup
        // below still runs.
        val uri = intent.data
        if (uri != null) {
            MyApplication.showToast("绑定成功！")
            finish()
        }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_666)
        toolbar.setNavigationOnClickListener {
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }
        setPaddingBar(findViewById(R.id.layout_root))
        tv_next.setOnClickListener {
            if (!isSubmitting) {
                isSubmitting = true
                Thread(Runnable {
                    try {
                        submitBindCard()
                    } finally {
                        runOnUiThread { isSubmitting = false }
                    }
                }).start()
            }
        }
        tv_name.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // A 15-character ID plus a one-character name enables submit, while 14 characters
                // do not; the ID watcher repeats the same check so editing either field refreshes
                // it.
                canSubmit = tv_id_card.text.toString().length > 14 && tv_name.text.toString().length > 0
                if (canSubmit) {
                    tv_next.setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Only the name field hides layout5 when it changes.
                layout5.visibility = View.GONE
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        tv_id_card.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                canSubmit = tv_id_card.text.toString().length > 14 && tv_name.text.toString().length > 0
                if (canSubmit) {
                    tv_next.setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })


    }

    private fun submitBindCard() {
        if (!canSubmit) {
            return
        }
        val sIdCard = tv_id_card.text.toString()
        // The length gate only counts characters, so a 15-character string can still fail here and
        // show a toast.
        if (!IdCardValidator.isValidIdCard(sIdCard)) {
            runOnUiThread { Toast.makeText(activityContext, "不正确的身份证号码", Toast.LENGTH_SHORT).show() }
            return
        }
        // 判断绑定哪一个基础信息
        val url: String
        // The channelId is put into the path of both endpoints.
        if (channelId == ChannelType.温州地铁.code()) {
            url = "http://203.0.113.10:10240/itps/api/sdk/user/tp/" + channelId + "/bindcard"
        } else {
            url = "https://metro-api.example/itps/tp/user/argreement/" + channelId + "/signurl"
        }
        val response1: HttpRequest.ResponseResult
            val request = HttpRequest(activityContext, url)
                 .addParam("CustomerName", tv_name.text.toString())
                 .addParam("CertifiId",sIdCard)
                 .addParam("CertifiTp",  "01")
                 .addParam("AccountNumber", "")
                 .addParam("Mobilephone",  "18600000000")
                 .addParam("ChannelPay", channelPay)
                // Only 温州地铁 gets a return URL and the token; every other channel falls back to
                // applyDefaults.
                if (channelId == ChannelType.温州地铁.code()) {
                    request.addParam("ReturnUrl",  "pelvovo://alipay?from=wenzhou").addParam("ITPS_TOKEN","${itpsToken}")

                }else {
                    request.applyDefaults()
                }
            // Runs synchronously on the worker thread started from the click listener.
            response1=request.execute()
        if (response1.code == HttpURLConnection.HTTP_OK) {
            val json = response1.data as JSONObject
            try {
                // For 温州地铁 the Body field is URL-encoded as UTF-8 and appended as sign_params to a
                // fixed deep link. Other channels use SignUrl as it is. A missing field throws and
                // leads to the failure toast below.
                val signUrl = if (channelId == ChannelType.温州地铁.code()) {
                    "alipays://platformapi/startapp?appId=60000157&appClearTop=false&startMultApp=YES&sign_params=" + URLEncoder.encode(json.getString("Body"), "UTF-8")
                }else {
                    json.getString("SignUrl")
                }
                val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(signUrl))
                // finish() follows the launch, so this screen does not stay on the back stack.
                viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(viewIntent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(activityContext, "绑定失败，请稍后重试", Toast.LENGTH_SHORT).show() }
            }

        } else {
            // For any non-200 code, the server's message is shown as a toast on the UI thread.
            runOnUiThread(ResponseMessageRunnable(response1))
        }
    }

    /**
     * Carries the failed response to the UI thread so its message can be toasted there.
     */
    private class ResponseMessageRunnable(private val response: HttpRequest.ResponseResult) : Runnable {

        override fun run() {
            MyApplication.showToast(response.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes or results are ignored and leave the screen open.
        if (requestCode == 425 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
