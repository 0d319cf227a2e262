/*
 * Collects a bank card number, cardholder name, ID number and phone number, checks them locally,
 * asks the server whether the card can be bound, and then submits the bind request. Four text
 * watchers recompute formValid and restyle the next button. Leaving the card field runs
 * checkCanBind, whose reply sets canBind and shows or hides the red tip through showFormatTip.
 * Clicking next runs onNextClicked and then bindCard, which validates the fields, picks an
 * endpoint by channel and, on success, opens WebViewActivity with the returned HTML. A RESULT_OK
 * from that screen is handed back to this activity's caller, and this screen then finishes.
 */
package com.pelvovo.smartmetro.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.IdCardValidator
import com.pelvovo.smartmetro.Util.PhoneValidator
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.common.ChannelType
import com.pelvovo.smartmetro.common.PayChannel
import com.pelvovo.smartmetro.fragment.WenZhouQrCodePayFragment
import com.pelvovo.smartmetro.http.HttpRequest

import kotlinx.android.synthetic.main.activity_bank_card_bind_next.*

import org.json.JSONException
import org.json.JSONObject

import java.util.Date
import java.util.Timer
import java.util.TimerTask

class BankCardBindNextActivity : BaseActivity() {

    /**
     * Shown at the start of bindCard, before any field is checked; it is cancelled on each failed
     * check or request failure and dismissed on success.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Recomputed by every text watcher and cleared when the server reports the card as not
     * bindable; here it only decides the next button's background.
     */
    private var formValid = false
    /**
     * Set from the CanBind field of the checkCanBind reply.
     */
    private var canBind = false
    /**
     * Stays -1 until a bind request succeeds, then holds the epoch milliseconds at which
     * WebViewActivity was launched.
     */
    private var lastBindTime = -1L

    /**
     * Refreshed from the card field by onNextClicked and checkCanBind before each use.
     */
    private var cardNumber = ""

    private var channel = ChannelType.宁波地铁.code()

    private val guid: String? = MyApplication.userInfoPrefs.getString("Guid", null)
    /**
     * Kotlin string concatenation turns a null guid into the text "null", so the key is still
     * built; this token is sent as itps_token only on the channelId branch.
     */
    private val authToken: String? = MyApplication.userInfoPrefs.getString("nbwzitpstoken" + guid, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card_bind_next)

        // Without an app token the user is sent to login and onCreate returns early, so no
        // listeners, timers or toolbar setup are applied.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginFromResult427(activityContext)
            return
        }

        // A missing extra gives the default, and a value of 0 or below also keeps the default, so
        // only a positive channel replaces it.
        val tempChannel = intent.getIntExtra("channel", ChannelType.宁波地铁.code())
        if (tempChannel > 0) {
            channel = tempChannel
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


        tv_next.setOnClickListener { onNextClicked() }

        tv_bank_card.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Form rule: card longer than 13 characters, non-empty name, ID longer than 14
                // characters, and a phone accepted by isMobile; e.g. a 13-digit card keeps the
                // button grey. Only this watcher also hides the tip, so editing the card clears a
                // server error.
                formValid = tv_bank_card.text.toString().length > 13 && tv_name.text.toString().isNotEmpty() && tv_id_card.text.toString().length > 14 && PhoneValidator.isMobile(tv_phone.text.toString())
                showFormatTip(false)
                if (formValid) {
                    tv_next.setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                }

            }

            override fun afterTextChanged(s: Editable) {}
        })
        tv_name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Same rule as the card watcher, but the tip is left as it is.
                formValid = tv_bank_card.text.toString().length > 13 && tv_name.text.toString().isNotEmpty() && tv_id_card.text.toString().length > 14 && PhoneValidator.isMobile(tv_phone.text.toString())

                if (formValid) {
                    tv_next.setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        tv_id_card.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                formValid = tv_bank_card.text.toString().length > 13 && tv_name.text.toString().isNotEmpty() && tv_id_card.text.toString().length > 14 && PhoneValidator.isMobile(tv_phone.text.toString())

                if (formValid) {
                    tv_next.setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        tv_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                formValid = tv_bank_card.text.toString().length > 13 && tv_name.text.toString().isNotEmpty() && tv_id_card.text.toString().length > 14 && PhoneValidator.isMobile(tv_phone.text.toString())

                if (formValid) {
                    tv_next.setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })



        // Losing focus on the card field asks the server whether this card can be bound.
        tv_bank_card.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                checkCanBind()
            }
        }

        val idCardTimer = Timer()
        // TimerTask runs on the Timer's own thread after 300 ms; cancelling inside run stops that
        // Timer after its single firing.
        idCardTimer.schedule(object : TimerTask() {
            override fun run() {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                //强制显示键盘
                inputMethodManager.showSoftInput(tv_id_card, 0)
                idCardTimer.cancel()
            }
        }, 300)

        val nameTimer = Timer()
        // Second Timer with the same 300 ms delay, requesting the keyboard for the name field
        // instead.
        nameTimer.schedule(object : TimerTask() {
            override fun run() {
                showNameKeyboard()
                nameTimer.cancel()
            }
        }, 300)

        setPaddingBar(findViewById<View>(R.id.llContainer))
    }

    private fun showNameKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //强制显示键盘
        inputMethodManager.showSoftInput(tv_name, 0)
    }

    /**
     * Only the card field is checked for emptiness here; every other field is validated in
     * bindCard.
     */
    private fun onNextClicked() {
            cardNumber = tv_bank_card.text.toString()
            if (cardNumber.isEmpty()) {
                Toast.makeText(activityContext, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            bindCard(cardNumber)
    }

    /**
     * The progress dialog appears first, then name, ID and phone are checked in that order. Each
     * failure shows a toast, cancels the dialog and returns, so only the first bad field is
     * reported; e.g. an empty name plus a bad phone only shows the name toast.
     */
    private fun bindCard(accountNumber: String) {
        progressDialog = ProgressDialog.show(activityContext, "", "加载中...")

        val userName = tv_name.text.toString()
        if (userName.isEmpty()) {
            Toast.makeText(activityContext, "持卡人不能为空", Toast.LENGTH_SHORT).show()
            progressDialog!!.cancel()
            return
        }

        var userCode = tv_id_card.text.toString()
        if (userCode.isEmpty()) {
            Toast.makeText(activityContext, "身份证号码不能为空", Toast.LENGTH_SHORT).show()
            progressDialog!!.cancel()
            return
        }

        // Runs only after the empty check, so an empty ID gets the empty-field message rather than
        // this one.
        if (!IdCardValidator.isValidIdCard(userCode)) {
            Toast.makeText(activityContext, "不正确的身份证号码", Toast.LENGTH_SHORT).show()
            progressDialog!!.cancel()
            return
        }

        val phone = tv_phone.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(activityContext, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            progressDialog!!.cancel()
            return
        }

        if (!PhoneValidator.isMobile(phone)) {
            Toast.makeText(activityContext, "不正确的手机号码", Toast.LENGTH_SHORT).show()
            progressDialog!!.cancel()
            return
        }



        // When channel equals WenZhouQrCodePayFragment.channelId, the request goes to the itps
        // endpoint carrying itps_token and ChannelPay; otherwise it uses withToken and post. Both
        // branches then get the shared parameters below.
        val httpRequest = if (channel == WenZhouQrCodePayFragment.channelId) {
            HttpRequest(activityContext)
                .url("http://203.0.113.10:10240/itps/api/sdk/user/tp/102/bindcard")
                .param("itps_token", authToken)
                .param("ChannelPay", PayChannel.银联交通出行.code)
        } else {
            HttpRequest(activityContext)
                .url("https://api.transit.example/ucity/pay/bind/card")
                .withToken()
                .post()
        }
        // CertifiTp is always sent as "01", with the card number passed in from onNextClicked as
        // AccountNumber.
        httpRequest
            .param("CustomerName", userName)
            .param("CertifiId", userCode)
            .param("CertifiTp", "01")
            .param("AccountNumber", accountNumber)
            .param("Mobilephone", phone)
            .enqueue(object : HttpRequest.ResponseCallback {
                override fun onFailure(code: Int, msg: String) {
                    // Callbacks are marshalled with runOnUiThread before the dialog and views are
                    // touched.
                    runOnUiThread {
                        progressDialog!!.cancel()
                        // Code 4142 is shown inline with bindCardTip1 and a grey button instead of
                        // a toast; every other code shows the server message.
                        if (code == 4142) {
                            showFormatTip(true)
                            tv_format.text = getString(R.string.bindCardTip1)
                            tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                        } else {
                            MyApplication.showToast(msg)
                        }
                    }
                }

                override fun onSuccess(body: Any?) {
                    runOnUiThread(Runnable() {
                        progressDialog?.dismiss()
                        try {
                            // The reply body is converted with Util.toMap, and its Body entry
                            // becomes the htmlData extra for WebViewActivity.
                            val bodyObj = Util.toMap(body as JSONObject)
                            System.out.println(bodyObj["Body"])
                            // The channel is cached as a string under tmp_bind_card_channel before
                            // the web page opens.
                            MyApplication.cacheManager.put("tmp_bind_card_channel", "" + channel)
                            val intent = Intent(activityContext, WebViewActivity::class.java)
                            intent.putExtra("htmlData", bodyObj["Body"].toString())
                            intent.putExtra("title", "绑定银行卡")
                            intent.putExtra("bankCode", accountNumber)
                            lastBindTime = Date().time
                            // Request code 16123 is the one matched in onActivityResult.
                            startActivityForResult(intent, 16123)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            MyApplication.showToast("绑定银行卡失败，请稍后重试")
                        }
                    })
                }
            })

    }

    /**
     * 查询是否可绑定
     */
    private fun checkCanBind() {
            // An empty card gives a toast; a missing or empty stored token makes the method return
            // silently with no request.
            cardNumber = tv_bank_card.text.toString()
            if (cardNumber.isEmpty()) {
                Toast.makeText(activityContext, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return
            }

            if (MyApplication.userInfoPrefs.getString("token", "") == "") {
                return
            }


        // Same channel switch as bindCard, but on the itps branch no ChannelPay is sent.
        val httpRequest = if (channel == WenZhouQrCodePayFragment.channelId) {
            HttpRequest(activityContext)
                .url("http://203.0.113.10:10240/itps/api/sdk/user/tp/102/can/bind/card")
                .param("itps_token", authToken)
        } else {
            HttpRequest(activityContext)
                .url("https://api.transit.example/ucity/user/can/bind/card/")
                .withToken()
                .post()
        }

        httpRequest
            .param("CardCode", cardNumber)
            .enqueue(object : HttpRequest.ResponseCallback {
                override fun onFailure(code: Int, msg: String) {
                    runOnUiThread {
                        MyApplication.showToast(msg)
                    }
                }

                override fun onSuccess(body: Any?) {
                    runOnUiThread(Runnable() {
                        try {
                            val bodyObj = body as JSONObject
                            // A true CanBind hides the tip. Otherwise Extension decides: 11 opens
                            // a dialog with canNotBindCard, 13 shows isBindCardSelf inline, and
                            // any other value shows bindCardNoExist. The last two both grey the
                            // button and clear formValid.
                            canBind = bodyObj.getBoolean("CanBind")
                            if (bodyObj.getBoolean("CanBind")) {
                                showFormatTip(false)
                            } else if (bodyObj.getInt("Extension") == 11) {
                                android.app.AlertDialog.Builder(activityContext)
                                    .setTitle("提示")
                                    .setMessage(getString(R.string.canNotBindCard))
                                    .setPositiveButton("确定", DismissListener)
                                    .create()
                                    .show()
                            } else if (bodyObj.getInt("Extension") == 13) {
                                formValid = false
                                tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                                tv_format.text = getString(R.string.isBindCardSelf)
                                showFormatTip(true)
                            } else {
                                formValid = false
                                tv_next.setBackgroundColor(Color.parseColor("#d8dbde"))
                                tv_format.text = getString(R.string.bindCardNoExist)
                                showFormatTip(true)
                            }
                        } catch (e: JSONException) {
                            // Missing CanBind or Extension keys end up here and are only logged,
                            // so the tip and button keep their previous state.
                            e.printStackTrace()
                        }
                    })
                }
            })
    }

    private val what = 1
    private val delayMillis: Long = 2000
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == what) {
                checkCanBind()
            }
        }
    }

    /**
     * The early returns mean showing an already visible tip, or hiding an already hidden one, does
     * nothing. Showing makes the tip visible, hides tvtitle and turns the card text red; hiding
     * reverses these.
     */
    fun showFormatTip(show: Boolean) {
        // 如果已经显示且要显示，直接返回；
        if (show) {
            if (tv_format.visibility == View.VISIBLE) return
            tv_format.visibility = View.VISIBLE
            tvtitle.visibility = View.GONE
            tv_bank_card.setTextColor(Color.parseColor("#E64340"))
        } else {
            // 如果已经隐藏且要隐藏，直接返回
            if (tv_format.visibility != View.VISIBLE) return
        }


        // The Y offsets are fractions of the view's own height: show slides from 0 to 1 (down one
        // height), hide slides from 1 to 0, and fillAfter keeps the end position.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, (if (show) 0 else 1).toFloat(), Animation.RELATIVE_TO_SELF, (if (show) 1 else 0).toFloat()
        )
        animation.duration = 400
        animation.fillAfter = true
        tv_format.startAnimation(animation)

        //隐藏就不显示了
        if (!show) {
            // Visibility and colours are restored right after the animation starts, not when it
            // ends.
            tv_format.visibility = View.GONE
            tvtitle.visibility = View.VISIBLE
            tv_bank_card.setTextColor(Color.parseColor("#333333"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for request 16123 is passed to the caller and closes this screen; any
        // other result leaves the form open.
        if (requestCode == 16123 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }


}
