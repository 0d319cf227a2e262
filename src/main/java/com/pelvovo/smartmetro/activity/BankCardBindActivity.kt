/*
 * Lets a signed-in user enter a card number and a name, asks a server whether that card can be
 * bound, and on approval opens BankCardBindNextActivity. Two text watchers keep inputValid and the
 * look of the next button in step with both fields. submitBindCard checks that flag, so a tap or
 * an editor action does nothing until both fields pass. The server's reply either opens the next
 * screen, shows a dialog, or shows a tip under the fields and clears inputValid until the user
 * edits again. A confirmed result from the next screen is passed back to the caller, and this
 * screen then closes.
 */
package com.pelvovo.smartmetro.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.common.ChannelType
import com.pelvovo.smartmetro.customview.BankCardNumberEditTextView
import com.pelvovo.smartmetro.customview.ClearTextEditTextView
import com.pelvovo.smartmetro.fragment.WenZhouQrCodePayFragment
import com.pelvovo.smartmetro.http.HttpRequest
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class BankCardBindActivity : BaseActivity() {
    /**
     * Set by both text watchers and cleared after a rejected reply. submitBindCard returns at once
     * while it is false.
     */
    private var inputValid = false

    /**
     * onCreate falls back to this same default when the extra is missing or not positive.
     */
    private var channel = ChannelType.宁波地铁.code() //渠道，可由 Intent 传入

    private var progressDialog: ProgressDialog? = null

    /**
     * Read once when the activity object is built. It is null if the preference is absent.
     */
    private val guid = MyApplication.userInfoPrefs.getString("Guid", null)

    /**
     * The key is the fixed prefix joined with guid. This value is sent only as a header, on the
     * channel that matches WenZhouQrCodePayFragment.channelId.
     */
    private val bindToken = MyApplication.userInfoPrefs.getString("nbwzitpstoken" + guid, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_cart_bind)
        // Without a token the login flow starts and setup stops here, so no listeners or toolbar
        // are set up.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginFromResult427(mContext)
            return
        }

        channel = intent.getIntExtra("channel", ChannelType.宁波地铁.code())
        // A zero or negative extra, for example an explicit 0, is replaced by the default code.
        if (channel <= 0) {
            channel = ChannelType.宁波地铁.code()
        }

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_666)

        (findViewById<View>(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
            // finish comes first, then the transition is overridden so the close uses the slide
            // animations.
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }

        findViewById<View>(R.id.tv_next).setOnClickListener { submitBindCard() }

        val cardNumEt = findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView
        (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).addTextChangedListener(object : TextWatcher {
            // Any edit to the card field hides the tip row that a rejected reply showed.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Valid means more than 13 characters in the card field and a non-empty name. For
                // example, 13 characters keep the button grey, and 14 make it active once a name
                // is present.
                inputValid = (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).text.toString().length > 13 &&
                        (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).text.toString().isNotEmpty()

                if (inputValid) {
                    (findViewById<View>(R.id.tv_next) as TextView)
                            .setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    (findViewById<View>(R.id.tv_next) as TextView)
                            .setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.GONE
            }

            // This uses the same rule as the card watcher, so editing either field re-checks both
            // fields.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                inputValid = (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).text.toString().length > 13 &&
                        (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).text.toString().isNotEmpty()

                if (inputValid) {
                    (findViewById<View>(R.id.tv_next) as TextView)
                            .setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    (findViewById<View>(R.id.tv_next) as TextView)
                            .setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Send, done or an Enter key-down triggers a submit. Returning false leaves the editor's
        // default action handling in place.
        cardNumEt.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || (null != event && KeyEvent.KEYCODE_ENTER == event.keyCode && KeyEvent.ACTION_DOWN == event.action)) {
                submitBindCard()
            }
            false
        }

        // A one-shot delay of 300 ms comes before the keyboard is requested for the name field.
        // The task cancels its own timer after it runs.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                showNameKeyboard()
                timer.cancel()
            }
        }, 300)


        setPaddingBar(findViewById(R.id.textView43))
    }

    private fun showNameKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById(R.id.tv_name), 0)
    }

    private fun submitBindCard() {
        if (!inputValid) return

        // The dialog is shown before the checks below, so every early return must cancel it.
        progressDialog = ProgressDialog.show(mContext, "", "加载中...")
        val cardCode = (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).text.toString()
        val realName = (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).text.toString()

        if (cardCode.isEmpty()) {
            Toast.makeText(mContext, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            progressDialog!!.cancel()
            return
        }
        // This reads the token stored in userInfoPrefs, which is separate from the
        // MyApplication.token checked in onCreate. An empty value returns without any message.
        if (MyApplication.userInfoPrefs.getString("token", "") == "") {
            progressDialog!!.cancel()
            return
        }


        val httpRequest: HttpRequest

        // This channel uses its own endpoint and sends bindToken in the itps_token header.
        if (channel == WenZhouQrCodePayFragment.channelId) { //温州渠道
            httpRequest = HttpRequest(mContext)
                    .url("http://203.0.113.10:10240/itps/api/sdk/user/tp/102/can/bind/card")
                    .addHeader("itps_token", bindToken)

        } else {
            httpRequest = HttpRequest(mContext)
                    .url("https://api.example/ucity/user/can/bind/card/")
                    .build()
        }


        // Both branches send the card number as CardCode. The callbacks switch to the UI thread
        // before they touch views or the dialog.
        httpRequest
                .addParam("CardCode", cardCode)
                .enqueue(object : HttpRequest.ResponseCallback {
                    override fun onFailure(code: Int, msg: String?) {
                        runOnUiThread {
                            MyApplication.showToast(msg)
                            progressDialog!!.cancel()
                        }

                    }

                    override fun onSuccess(data: Any?) {
                        runOnUiThread {
                            try {
                                progressDialog!!.cancel()
                                val j = data as JSONObject
                                // When CanBind is true, the confirm screen opens with the same
                                // channel. Request code 16123 is the one onActivityResult matches.
                                if (j.getBoolean("CanBind")) { //绑定确认页面
                                    val intent = Intent(this@BankCardBindActivity, BankCardBindNextActivity::class.java)
                                            .putExtra("channel", channel)
                                    startActivityForResult(intent, 16123)
                                } else if (j.getInt("Extension") == 11) {
                                    AlertDialog.Builder(mContext)
                                            .setTitle("提示")
                                            .setMessage(getString(R.string.canNotBindCard))
                                            .setPositiveButton("确定", DismissDialogListener)
                                            .create().show()
                                } else if (j.getInt("Extension") == 13) {
                                    // For Extension 13, the tip row shows isBindCardSelf. Clearing
                                    // inputValid and greying the button block a resubmit until a
                                    // field changes.
                                    inputValid = false
                                    (findViewById<View>(R.id.tv_card_tip) as TextView)
                                            .text = getString(R.string.isBindCardSelf)
                                    (findViewById<View>(R.id.tv_next) as TextView)
                                            .setBackgroundColor(Color.parseColor("#d8dbde"))
                                    (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.VISIBLE

                                } else {
                                    // Any other Extension value shows bindCardNoExist in the same
                                    // way.
                                    inputValid = false
                                    (findViewById<View>(R.id.tv_card_tip) as TextView)
                                            .text = getString(R.string.bindCardNoExist)
                                    (findViewById<View>(R.id.tv_next) as TextView)
                                            .setBackgroundColor(Color.parseColor("#d8dbde"))
                                    (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.VISIBLE
                                }

                            } catch (e: JSONException) {
                                // A missing CanBind or Extension key throws here. The progress
                                // dialog was already cancelled at the top of the block.
                                e.printStackTrace()
                                Toast.makeText(mContext, "数据解析失败，请稍后重试", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the confirm screen is forwarded. A cancel leaves this screen open
        // for another card.
        if (requestCode == 16123 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
