/*
 * Shows one bound bank card, using the name, type, last digits, logo URL and default flag passed
 * in the launching intent, and lets the user make it the default payment card or unbind it. Each
 * action posts a request, and once the server accepts it, starts a Timer that sends a message to
 * handler every three seconds. The handler counts these ticks in step and re-queries the card list
 * each time until queryCardDetail confirms the change or the tick limit passes. The timer and
 * progress dialog are shared fields that cleanup releases after success, after giving up, and in
 * onDestroy.
 */
package com.pelvovo.smartmetro.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.common.CardTypeHelper
import com.pelvovo.smartmetro.http.HttpRequest

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BankCardSettingActivity : BaseActivity() {
    /**
     * True when this card is the default payment card. It starts from the intent, becomes true
     * only after a poll confirms it, and blocks a repeated set-default request.
     */
    private var master: Boolean = false
    private var cardType: Int = 0
    private var progressDialog: ProgressDialog? = null
    /**
     * Poll ticks since the latest request succeeded. It is reset to 0 before scheduling, and the
     * handler gives up on the tick that makes it 5. With a 1000 ms delay and 3000 ms period,
     * queries run at about 1 s, 4 s, 7 s and 10 s, and failure is reported at about 13 s.
     */
    private var step: Int = 0
    /**
     * Created lazily by find.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var cardName: String = ""
    private var endCode: String = ""
    private var guid: String = ""
    private var imgUrl: String = ""
    /**
     * Set to null by cleanup, because a cancelled Timer cannot take new tasks. Each success
     * callback therefore recreates it if needed.
     */
    private var timer: Timer? = Timer()
    fun setMaster(master: Boolean) {
        this.master = master
    }

    fun isMaster(): Boolean {
        return master
    }

    fun getGuid(): String {
        return guid
    }

    fun setStep(step: Int) {
        this.step = step
    }

    fun getStep(): Int {
        return step
    }

    /**
     * initView must run after setContentView because find resolves views through findViewById.
     */
    open override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card_setting)
        setPaddingBar(find<RelativeLayout>(R.id.main_content))
        initView()
    }

    fun initView() {
        setSupportActionBar(find<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        find<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            open override fun onClick(view: View) {
                finish()
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.argb(255, 255, 255, 255))
        }
        // These extras are read under fixed keys that the launching screen is expected to set.
        cardName = getIntent().getStringExtra("CardName")
        endCode = getIntent().getStringExtra("EndCode")
        master = getIntent().getBooleanExtra("IsMaster", false)
        guid = getIntent().getStringExtra("Guid")
        cardType = getIntent().getIntExtra("Type", 0)
        imgUrl = getIntent().getStringExtra("ImgUrl")
        MyApplication.cardHelper.loadImage(find<ImageView>(R.id.img_bank_logo), imgUrl)
        find<TextView>(R.id.tv_card_name).setText(cardName)
        find<TextView>(R.id.tv_card_info).setText(CardTypeHelper.typeName(cardType) + " 尾号 " + endCode)
        // The two indicator images are toggled as a pair, so exactly one of them is visible.
        if (master) {
            find<View>(R.id.img_select).setVisibility(View.VISIBLE)
            find<View>(R.id.img_no_select).setVisibility(View.GONE)
        } else {
            find<View>(R.id.img_select).setVisibility(View.GONE)
            find<View>(R.id.img_no_select).setVisibility(View.VISIBLE)
        }
        find<View>(R.id.rl_use_card).setOnClickListener(object : View.OnClickListener {
            open override fun onClick(view: View) {
                if (isMaster()) {
                    MyApplication.showToast("该卡已为默认支付卡")
                    return
                }
                setMasterCard(getGuid())
            }
        })
        find<View>(R.id.tv_remove_card).setOnClickListener(object : View.OnClickListener {
            open override fun onClick(view: View) {
                showUnbindDialog()
            }
        })
    }

    private fun showUnbindDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示").setMessage("是否解除绑定此卡？").setPositiveButton("解绑", object : DialogInterface.OnClickListener {
            open override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                unbindCard()
            }
        }).setNegativeButton("取消", DismissClickListener.DISMISS_LISTENER)
        builder.create().show()
    }

    /**
     * Returns silently if there is no stored token or no card guid. No progress dialog is shown
     * until the server accepts the request; after that, polling checks the removal.
     */
    fun unbindCard() {
        val token = MyApplication.userInfoPrefs.getString("token", "")
        if ((token == "") || TextUtils.isEmpty(guid)) {
            return
        }
        val request = HttpRequest(activityContext)
        request.url("https://api.service.example/ucity/user/remove/bind/card").withToken().post().param("GuidBind", guid).callback(object : HttpRequest.ResponseCallback {
            open override fun onFailure(i: Int, message: String?) {
                runOnUiThread(object : Runnable {
                    open override fun run() {
                        MyApplication.showToast(message)
                    }
                })
            }

            open override fun onSuccess(data: Any?) {
                try {
                    runOnUiThread(object : Runnable {
                        open override fun run() {
                            // The dialog and timer are touched inside runOnUiThread, like every
                            // view change made from these callbacks.
                            progressDialog = ProgressDialog.show(this@BankCardSettingActivity, "", "解绑中...")
                            progressDialog!!.setCanceledOnTouchOutside(true)
                            // Recreates the timer if an earlier cleanup has nulled it.
                            if (timer == null) {
                                timer = Timer()
                            }
                            // Resets the counter so this request gets its full set of poll
                            // attempts.
                            setStep(0)
                            // Poll the card list until the unbinding shows up
                            timer?.scheduleAtFixedRate(object : TimerTask() {
                                open override fun run() {
                                    getHandler().sendEmptyMessage(2)
                                }
                            }, 1000L, 3000L)
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }).execute()
    }

    /**
     * Unlike unbindCard, this method shows the progress dialog before sending the request. A
     * failure dismisses the dialog, and a success starts polling with message 1.
     */
    private fun setMasterCard(guid: String?) {
        progressDialog = ProgressDialog.show(this, "", "设置中...")
        progressDialog!!.setCanceledOnTouchOutside(true)
        val request = HttpRequest(activityContext)
        request.url("https://api.service.example/ucity/user/set/master/card").withToken().post().param("GuidBind", guid).callback(object : HttpRequest.ResponseCallback {
            open override fun onFailure(i: Int, message: String?) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
                runOnUiThread(object : Runnable {
                    open override fun run() {
                        MyApplication.showToast(message)
                    }
                })
            }

            open override fun onSuccess(data: Any?) {
                runOnUiThread(object : Runnable {
                    open override fun run() {
                        if (timer == null) {
                            timer = Timer()
                        }
                        setStep(0)
                        // Poll the card list until the new default card shows up
                        timer?.scheduleAtFixedRate(object : TimerTask() {
                            open override fun run() {
                                getHandler().sendEmptyMessage(1)
                            }
                        }, 1000L, 3000L)
                    }
                })
            }
        }).execute()
    }

    /**
     * Fetches the bound cards and checks the result of the pending action: type 1 checks a
     * set-default request and type 2 checks an unbind. The response is read as a JSONObject whose
     * Items array holds objects with GuidBind and an optional IsMaster. The method returns
     * silently if there is no stored token.
     */
    private fun queryCardDetail(type: Int) {
        val token = MyApplication.userInfoPrefs.getString("token", "")
        if (token == "") {
            return
        }
        val request = HttpRequest(activityContext)
        request.url("https://api.service.example/ucity/user/bind/card/detail").withToken().post().param("GuidBind", guid).callback(object : HttpRequest.ResponseCallback {
            open override fun onFailure(i: Int, message: String?) {
                runOnUiThread(object : Runnable {
                    open override fun run() {
                        MyApplication.showToast(message)
                    }
                })
            }

            open override fun onSuccess(data: Any?) {
                runOnUiThread(object : Runnable {
                    open override fun run() {
                        try {
                            val arr: JSONArray = (data as JSONObject).getJSONArray("Items")
                            if (arr.length() > 0) {
                                var i: Int = 0
                                val len: Int = arr.length() - 1
                                while (i <= len) {
                                    val json: JSONObject = arr.getJSONObject(i)
                                    val guidBind: String = json.getString("GuidBind")
                                    // A missing IsMaster is treated as not default.
                                    var itemIsMaster: Boolean = false
                                    if (json.has("IsMaster")) {
                                        itemIsMaster = json.getBoolean("IsMaster")
                                    }
                                    // Only an item that matches this card's guid and is marked
                                    // default ends set-default polling. If no item matches,
                                    // nothing happens and the next tick queries again.
                                    if ((type == 1) && ((getGuid() == guidBind) && itemIsMaster)) {
                                        cleanup()
                                        MyApplication.showToast("设置成功")
                                        find<View>(R.id.img_select).setVisibility(View.VISIBLE)
                                        find<View>(R.id.img_no_select).setVisibility(View.GONE)
                                        setMaster(itemIsMaster)
                                        return
                                    }
                                    i++
                                }
                            }
                            // This is reached after the loop, so with type 2 the first successful,
                            // parsable response stops polling, reports success and closes the
                            // screen.
                            if (type == 2) {
                                cleanup()
                                MyApplication.showToast("移除成功")
                                finish()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        }).execute()
    }

    /**
     * Created with the no-argument Handler constructor while the activity is being built, so it
     * runs on that thread's looper. Ticks posted from the Timer thread therefore do their step
     * counting and queries there. Message 1 means set-default polling and message 2 means unbind
     * polling.
     */
    private val handler: Handler = object : Handler() {
        open override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // Each tick adds one before the limit check, so step values 1 to 4 each send a
                    // query and value 5 ends polling.
                    setStep(getStep() + 1)
                    if (getStep() > 4) {
                        cleanup()
                        MyApplication.showToast("设置失败")
                        return
                    }
                    queryCardDetail(1)
                }
                2 -> {
                    setStep(getStep() + 1)
                    if (getStep() > 4) {
                        cleanup()
                        MyApplication.showToast("解绑失败")
                        return
                    }
                    queryCardDetail(2)
                }
            }
        }
    }
    /**
     * Lets the TimerTask bodies, which run on the Timer thread, reach the handler.
     */
    fun getHandler(): Handler {
        return handler
    }

    open override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so it posts no further ticks after the activity is destroyed.
        cleanup()
    }

    /**
     * The null checks make repeated calls harmless. For example, a confirmed removal calls cleanup
     * and then finish, and onDestroy calls it again.
     */
    fun cleanup() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    // Looks up a view by id, caching the result
    @Suppress("UNCHECKED_CAST")
    fun <T : View> find(id: Int): T {
        // Entries are keyed by view id. If the lookup returns null, null is stored, so later calls
        // look the view up again. The unchecked cast means a wrong type parameter fails with
        // ClassCastException where the result is used.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T
    }
}
