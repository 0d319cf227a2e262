/*
 * Lets the user choose how QR metro rides are paid: with a bound bank card from the list, or with
 * the electronic option kept in the "electronicsingle" preference. Each onResume on the
 * ChannelType.宁波地铁 channel runs a chain: coupon status first (it decides whether the electronic
 * row shows), then the profile, then the bound cards. Other channels go straight to the bound-card
 * request. Tapping an unselected card posts a set-master request, and a Timer then drives the
 * handler to poll loadBindCards until that card comes back as master. resetState clears the
 * pending bindGuid, the dialog and the timer, and every exit path shares it.
 */
package com.pelvovo.smartmetro.activity.qrmetro

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvovo.smartmetro.Adapter.ChooseCardPayAdapter
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.activity.BankCardBindNextActivity
import com.pelvovo.smartmetro.activity.BankCardInputActivity
import com.pelvovo.smartmetro.activity.BankInformationActivity
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.common.CardTypeHelper
import com.pelvovo.smartmetro.common.ChannelType
import com.pelvovo.smartmetro.common.PayChannel
import com.pelvovo.smartmetro.fragment.WenZhouQrCodePayFragment
import com.pelvovo.smartmetro.http.HttpRequest
import com.pelvovo.smartmetro.model.CardItem
import com.pelvovo.smartmetro.net.ResponseChecker

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.x

/**
 * Holds the card list and the switch state shared by the network callbacks, the handler and the
 * timer.
 */
class ChoosePayWayActivity : BaseActivity() {

    private var adapter: ChooseCardPayAdapter? = null

    /**
     * Copied from the profile's BindCard flag. It decides whether loadProfile goes on to fetch the
     * card list or shows only the add-card row.
     */
    private var hasBoundCard: Boolean = false
    /**
     * Shown while a master-card switch is pending. Null means no dialog is on screen, so both
     * dismiss sites check for null and then clear it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Counts handler ticks within one switch. setMasterCard resets it to 0 before polling starts.
     */
    private var retryCount = 0
    /**
     * Taken from the coupon response. In electronic mode, a card can show as selected only while
     * this is true.
     */
    private var containsFlag = false

    /**
     * The adapter is built on this exact list, so refreshes must clear and refill it rather than
     * assign a new list. Each refresh ends the list with the add-card row.
     */
    private val cardList = ArrayList<CardItem>()
    /**
     * resetState cancels the timer and sets it to null. A cancelled java.util.Timer cannot
     * schedule again, which is why setMasterCard creates a new one when this is null.
     */
    private var timer: Timer? = Timer()
    /**
     * Starts true and is only ever ANDed, so once any card reports ChannelPay 25 it stays false
     * for the life of the activity.
     */
    private var choosePayVisible = true

    /**
     * GuidBind of the card being switched to. An empty string means no switch is pending, and the
     * selection and completion checks in loadBindCards depend on that.
     */
    var bindGuid = ""

    /**
     * Replaced in onCreate by the intent extra. Values of zero or below fall back to
     * ChannelType.宁波地铁.
     */
    private var channel = ChannelType.宁波地铁.value()


    /**
     * Read once when the activity is constructed, so a login that happens later is not seen by
     * these two fields.
     */
    private val guid: String? = MyApplication.preferences.getString("Guid", null)
    /**
     * The key is built by appending guid, so when Guid is absent the key ends in "null".
     */
    private val token: String? = MyApplication.preferences.getString("nbwzitpstoken$guid", null)

    /**
     * Card rows carry their GuidBind in remark. Clicking a row that is already selected does
     * nothing, so no request is sent for the current master card.
     */
    private val cardClickListener = object : ChooseCardPayAdapter.ChooseMetroAdapter {
        override fun onCardClick(item: CardItem) {
            if (!item.selected) {
                Log.d("guid", item.remark)
                setMasterCard(item.remark)
            }
        }

        override fun onAddCardClick(title: String) {
            // The new screen gets the current channel. onResume reloads the list when the user
            // comes back.
            startActivityForResult(
                Intent(this@ChoosePayWayActivity, BankCardBindNextActivity::class.java).putExtra("channel", channel),
                425
            )
        }
    }

    // what 1 reloads the profile, what 2 reloads the bound cards; both give up after four tries
    val handler: Handler = object : Handler() {

        // The Handler is created during construction on the main thread, so these reloads run on
        // the main looper. Tick 1 through tick 3 each reload; the fourth tick gives up.
        override fun handleMessage(msg: Message) {
            when (msg.what) {

                1 -> {
                    retryCount++
                    if (retryCount == 4) {
                        // resetState also cancels the timer, so no further ticks arrive after the
                        // give-up.
                        resetState()
                        MyApplication.showToast("解绑超时,请检查网络")
                        return
                    }
                    loadProfile()
                }

                2 -> {
                    retryCount++
                    if (retryCount == 4) {
                        resetState()
                        MyApplication.showToast("更换失败")
                        return
                    }
                    loadBindCards()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the channel before inflating the layout, because updateChoosePayView and the menu
        // both branch on it.
        channel = intent.getIntExtra("channel", ChannelType.宁波地铁.value())
        if (channel <= 0) {
            channel = ChannelType.宁波地铁.value()
        }
        setContentView(R.layout.activity_choose_pay_way)
        setPaddingBar(findViewById(R.id.tool_bar))
        // Adds the placeholder before the adapter is created, so the list is never empty while the
        // network calls are pending.
        addAddCardItem()
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The wallet menu is left out on the WenZhouQrCodePayFragment.channelId channel.
        if (channel != WenZhouQrCodePayFragment.channelId) {
            menuInflater.inflate(R.menu.menu_wallet, menu)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the polling timer so it stops posting messages once the activity is gone.
        resetState()
    }

    private fun setupViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
            }
        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }

        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                if (item?.itemId == R.id.action_wallet) {
                    val intent = Intent(this@ChoosePayWayActivity, BankInformationActivity::class.java)
                    startActivity(intent)
                }
                // Returns false even after starting BankInformationActivity, leaving the click
                // unconsumed.
                return false
            }
        })

        adapter = ChooseCardPayAdapter(cardList)
        adapter!!.onItemAddClick = cardClickListener
        val boundCardLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_card_pay_way).layoutManager = boundCardLayoutManager
        boundCardLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rv_card_pay_way).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_card_pay_way).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rv_card_pay_way).isFocusable = false

        // Exactly one of the two check images is visible, matching the stored preference.
        if (MyApplication.preferences.getBoolean("electronicsingle", false)) {
            findViewById<ImageView>(R.id.img_electronic_select).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_electronic_no_select).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.img_electronic_select).visibility = View.GONE
            findViewById<ImageView>(R.id.img_electronic_no_select).visibility = View.VISIBLE
        }

        updateChoosePayView()

        // Does nothing when electronic payment is already chosen. Otherwise it drops any pending
        // card switch and the two cached QR entries before it flips the preference; loadBindCards
        // removes the same pair when it flips back.
        findViewById<RelativeLayout>(R.id.rl_choose_electronic).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (MyApplication.preferences.getBoolean("electronicsingle", false))
                    return

                resetState()
                MyApplication.cache.remove("QR_TIME_DIFFERENCE")
                MyApplication.cache.remove("QR_DATA_LIST")
                MyApplication.editor.putBoolean("electronicsingle", true).commit()
                MyApplication.showToast("更换成功")
                finish()
            }
        })
    }

    /**
     * Both outcomes continue to loadProfile on the UI thread. An error also hides the electronic
     * row. A missing field in a successful response is only printed, and the profile is then not
     * loaded.
     */
    private fun loadCouponStatus() {
        HttpRequest(this)
            .setUrl("https://coupon.metro.example/itps/api/h5/rubbishcoupon/coupon/contains")
            .addToken()
            .getAsync(object : HttpRequest.RequestCallback {

                override fun onError(code: Int, errMsg: String) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            findViewById<LinearLayout>(R.id.ll_electronic).visibility = View.GONE
                            loadProfile()
                        }
                    })

                }

                override fun onSuccess(obj: Any) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            val response = obj as JSONObject
                            try {
                                containsFlag = response.getBoolean("ContainsFlag")
                                val df = DecimalFormat("0.00")
                                val money = response.getString("Price").toDouble()
                                // Price is divided by 100 and formatted with two decimals, so
                                // "250" becomes "2.50" and is shown as ￥2.50.
                                val num = df.format(money / 100)
                                if (containsFlag) {
                                    findViewById<LinearLayout>(R.id.ll_electronic).visibility = View.VISIBLE
                                } else {
                                    findViewById<LinearLayout>(R.id.ll_electronic).visibility = View.GONE
                                }
                                findViewById<TextView>(R.id.tv_electronic_discount).text =
                                        "￥$num"

                                loadProfile()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    })

                }
            })
    }

    private fun addAddCardItem() {
        cardList.add(CardItem("添加银行卡", "暂时只支持绑定一张银行卡，替换将覆盖当前银行卡", ""))
    }

    /**
     * Runs on every return to the screen, so the list is rebuilt after binding a card elsewhere.
     */
    override fun onResume() {
        super.onResume()
        if (channel == ChannelType.宁波地铁.value()) {
            loadCouponStatus()
        } else {
            loadProfile()
            findViewById<LinearLayout>(R.id.ll_electronic).visibility = View.GONE
        }
    }

    /**
     * Fetches the bound cards, marks the selected one, and detects when a pending switch has
     * finished. With no stored "token" it shows only the add-card row and makes no request.
     */
    private fun loadBindCards() {
        var url: String
        var httpRequest: HttpRequest
        var channel_one = WenZhouQrCodePayFragment.channelId
        if (MyApplication.preferences.getString("token", "") == "") {
            cardList.clear()
            cardList.add(CardItem("添加银行卡", "", ""))
            adapter!!.notifyDataSetChanged()
            return
        }
        // This channel sends the per-guid token as an itps_token header. All other channels use
        // the user token on a different endpoint.
        if (channel == channel_one) {
            url = "http://203.0.113.10:10240/itps/api/sdk/user/tp/" + channel_one.toString() + "/binddetail"
            httpRequest = HttpRequest(this, url)
                .addHeader("itps_token", token)
        } else {
            url = "https://userapi.metro.example/ucity/user/bind/card/detail"
            httpRequest = HttpRequest(this, url)
                .addUserToken()
        }

        httpRequest.postAsync(object : HttpRequest.RequestCallback {

            override fun onError(code: Int, errMsg: String?) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<ConstraintLayout>(R.id.layout_loading).visibility = View.GONE
                        MyApplication.showToast("数据请求失败,请检查网络")
                    }
                })
            }

            // Builds a new list and swaps it into cardList only inside runOnUiThread, so the
            // adapter's list changes on the main thread.
            override fun onSuccess(obj: Any?) {
                try {
                    val newList = ArrayList<CardItem>()
                    val response = obj as JSONObject
                    val items = response.getJSONArray("Items")
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val cardCode = item.getString("EndCardCode")
                        val BankName = item.getString("BankName")
                        var name: String?
                        if (BankName.replace("\n", "") == "") {
                            name =  "银联卡"
                        } else {
                            name = BankName.replace("\n", "")
                        }
                        val title = name + " " + CardTypeHelper.typeName(item.getInt("CardType"))
                        val cardItem = CardItem(title, cardCode, "")
                        val Guid = item.getString("GuidBind")
                        cardItem.remark = Guid
                        var selected = false

                        // In electronic mode a card shows as selected only if containsFlag is
                        // true, a switch is pending, and IsMaster is true. Otherwise IsMaster
                        // alone decides. A missing IsMaster always leaves the card unselected.
                        if (MyApplication.preferences.getBoolean("electronicsingle", false)) {
                            if (containsFlag && bindGuid != "" && item.has("IsMaster")) {
                                selected = item.getBoolean("IsMaster")
                            }
                        } else {
                            if (item.has("IsMaster")) {
                                selected = item.getBoolean("IsMaster")
                            }
                        }

                        cardItem.selected = selected
                        cardItem.statusText = item.getString("BankCode").toString()
                        // When ChannelPay is missing, the code falls back to PayChannel.银联交通出行.
                        cardItem.count = if (item.has("ChannelPay")) item.getInt("ChannelPay") else PayChannel.银联交通出行.code
                        // Example: cards with ChannelPay 3 and then 25 turn this false at the
                        // second card, which hides ll_choose_pay on the 温州地铁 channel.
                        choosePayVisible = choosePayVisible && cardItem.count != 25
                        newList.add(cardItem)

                        // In electronic mode, a pending switch counts as done as soon as the
                        // target card is listed, even before it reports IsMaster.
                        val needSetCompleted =
                            MyApplication.preferences.getBoolean("electronicsingle", false) && bindGuid != ""
                        val containBindOkCard = selected || needSetCompleted

                        // Finishing is queued before the list swap below. When the target card is
                        // confirmed, the screen closes and polling stops through resetState.
                        if (bindGuid != "" && bindGuid == item.getString("GuidBind") && containBindOkCard) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    if (needSetCompleted) {
                                        MyApplication.cache.remove("QR_TIME_DIFFERENCE")
                                        MyApplication.cache.remove("QR_DATA_LIST")
                                        MyApplication.editor.putBoolean("electronicsingle", false).commit()
                                    }
                                    resetState()
                                    MyApplication.showToast("更换成功")
                                    finish()
                                }
                            })
                        }
                    }

                    // Adds the add-card row last so it stays at the bottom of the list.
                    newList.add(CardItem("添加银行卡", "", ""))

                    runOnUiThread(object : Runnable {
                        override fun run() {
                            cardList.clear()
                            cardList.addAll(newList)
                            adapter!!.notifyDataSetChanged()
                            findViewById<ConstraintLayout>(R.id.layout_loading).visibility = View.GONE
                            updateChoosePayView()
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Only the 温州地铁 channel shows the pay-choice block. Each call sets a new click listener,
     * replacing the one from the previous refresh.
     */
    private fun updateChoosePayView() {
        if (channel == ChannelType.温州地铁.value()) {
            findViewById<LinearLayout>(R.id.ll_choose_pay).visibility = if (choosePayVisible) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(R.id.rl_choose_card_alipay).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_choose_card_wechat).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_choose_card_alipay).setOnClickListener {
                // With no token, the click starts login instead of opening card input.
                if (TextUtils.isEmpty(MyApplication.token)) {
                    MyApplication.login(mContext)
                } else {
                    val startIntent =
                        Intent(mContext, BankCardInputActivity::class.java).putExtra(
                            "channel",
                            channel
                        )
                    startActivity(startIntent)
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_choose_pay).visibility = View.GONE
        }

    }

    /**
     * Clicks are ignored on every channel except ChannelType.宁波地铁. The request only asks the
     * server for a change; the result is confirmed by polling loadBindCards.
     */
    private fun setMasterCard(guid: String) {
        if (channel != ChannelType.宁波地铁.value())
            return
        progressDialog = ProgressDialog.show(this, "", "更换中...")
        // The dialog can be dismissed by an outside touch, but this does not stop the polling
        // timer.
        progressDialog!!.setCanceledOnTouchOutside(true)

        HttpRequest(this, "https://userapi.metro.example/ucity/user/set/master/card")
            .addUserToken()
            .addParam("GuidBind", guid)
            .postAsync(object : HttpRequest.RequestCallback {
                override fun onSuccess(obj: Any?) {
                    bindGuid = guid
                    if (timer == null) {
                        timer = Timer()
                    }
                    retryCount = 0
                    // Example of the polling schedule: ticks at 200, 1200 and 2200 ms reload the
                    // cards, and the tick at 3200 ms reaches count 4 and gives up, about three
                    // seconds after the request succeeded.
                    timer?.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            handler.sendEmptyMessage(2)
                        }
                    }, 200, 1000)
                }

                // A failed request only closes the dialog. bindGuid is left unchanged and no
                // message is shown.
                override fun onError(code: Int, errMsg: String?) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            if (progressDialog != null) {
                                progressDialog!!.dismiss()
                                progressDialog = null
                            }
                        }
                    })
                }

            })
    }

    /**
     * On channels other than ChannelType.宁波地铁 there is no profile step, and the cards are loaded
     * directly. With no stored "token" it returns before showing the loading overlay.
     */
    private fun loadProfile() {
        if (channel != ChannelType.宁波地铁.value()) {
            loadBindCards()
            return
        }
        if (MyApplication.preferences.getString("token", "") == "") {
            return
        }
        findViewById<ConstraintLayout>(R.id.layout_loading).visibility = View.VISIBLE
        val cache = MyApplication.cache
        val params = ResponseChecker.ucityParams("https://userapi.metro.example/ucity/user/person/profile")
        // Sets the connection timeout for this request to 3000 ms.
        params.connectTimeout = 3000
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onCancelled(cex: Callback.CancelledException) {

            }

            override fun onSuccess(result: String) {
                Log.e("onSuccess", params.uri + "  " + result)
                // Parses the body only when ResponseChecker.checkLoginResponse accepts it.
                // Otherwise nothing here changes.
                if (ResponseChecker.checkLoginResponse(result, mContext)) {
                    try {
                        val dataObj = JSONObject(result).getJSONObject("Data")
                        // Caches the Data object under user_info_data, and stores BindCard and
                        // Extension in preferences for other screens.
                        cache.put("user_info_data", dataObj)
                        hasBoundCard = dataObj.getBoolean("BindCard")
                        MyApplication.editor.putBoolean("BindCard", hasBoundCard).commit()
                        MyApplication.editor.putInt("Extension", dataObj.getInt("Extension")).commit()

                        // Without a bound card, the list is reset to the add-card row and the
                        // overlay is hidden here, because loadBindCards will not run.
                        if (hasBoundCard) {
                            loadBindCards()
                        } else {
                            cardList.clear()
                            cardList.add(CardItem("添加银行卡", "", ""))
                            adapter!!.notifyDataSetChanged()
                            findViewById<ConstraintLayout>(R.id.layout_loading).visibility = View.GONE
                        }
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }

                }
            }

            override fun onFinished() {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                MyApplication.showToast("数据请求失败,请检查网络")
            }
        })
    }

    /**
     * Can be called more than once with no harm, because each resource is checked for null before
     * it is released. It is called on give-up, on success, on switching to electronic and in
     * onDestroy.
     */
    fun resetState() {
        bindGuid = ""
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }
}
