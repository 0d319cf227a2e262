/*
 * Shows the signed-in user's bound bank cards through two chained requests. onResume hides the
 * views, starts the spinner and calls loadProfile. A successful profile response is cached, and
 * its BindCard and Extension values are stored in preferences. If a card is bound, reloadBankCards
 * calls loadBankCards, which refills cardList (the list the adapter renders) and notifies the
 * adapter; otherwise the empty-card layout is shown. Network callbacks touch views only inside
 * runOnUiThread, and the handler counts retries in retryCount, which both message kinds share.
 */
package com.pelvovo.smartmetro.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvovo.smartmetro.Adapter.BankCardInfoAdapter
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.model.CardItem
import com.pelvovo.smartmetro.customview.MetroLoadView
import com.pelvovo.smartmetro.http.HttpRequest

import org.json.JSONException
import org.json.JSONObject

import java.util.Timer

class BankInformationActivity : BaseActivity() {
    /**
     * Copied from the profile response's BindCard flag; it decides whether the card list is
     * requested at all.
     */
    private var bindCard: Boolean = false
    private var adapter: BankCardInfoAdapter? = null
    private val progressDialog: ProgressDialog? = null
    /**
     * Shared by both message kinds, so two messages of type 1 and two of type 2 together reach 4.
     */
    private var retryCount = 0
    /**
     * The same instance is handed to the adapter in onCreate, so it is cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    private val cardList = ArrayList<CardItem>()
    /**
     * Overwritten for every item in the response, so after a load it holds the GuidBind of the
     * last item.
     */
    private var guidBind = ""
    private var timer: Timer? = Timer()


    // Retries a reload after each message and gives up on the fourth attempt.
    private val handler = object : Handler() {
        // Type 1 reloads the profile without the spinner; type 2 reloads the card list.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    this@BankInformationActivity.retryCount++
                    if (this@BankInformationActivity.retryCount == 4) {
                        this@BankInformationActivity.releaseResources()
                        MyApplication.showToast("解绑失败")
                        return
                    }
                    this@BankInformationActivity.loadProfile(false)
                }
                2 -> {
                    this@BankInformationActivity.retryCount++
                    if (this@BankInformationActivity.retryCount == 4) {
                        this@BankInformationActivity.releaseResources()
                        MyApplication.showToast("解绑失败")
                        return
                    }
                    this@BankInformationActivity.loadBankCards(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a token it redirects and returns before setContentView, so later findViewById
        // calls in onResume may find no views.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginFromResult427(activityContext)
            return
        }

        setContentView(R.layout.activity_bank_information)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)

        // Back navigation closes the screen and plays the slide-out animation.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener({
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        })
        // statusBarColor exists only from API 21 on; the value is opaque white.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }

        // Both add-card views open the bind screen with request code 425; when this activity
        // returns to the foreground, onResume reloads the list.
        findViewById<RelativeLayout>(R.id.rl_add_card).setOnClickListener({
            val intent = Intent(this@BankInformationActivity, BankCardBindNextActivity::class.java)
            startActivityForResult(intent, 425)
        })

        findViewById<TextView>(R.id.tv_add_card).setOnClickListener({
            val intent = Intent(this@BankInformationActivity, BankCardBindNextActivity::class.java)
            startActivityForResult(intent, 425)
        })
        val rv_bank_card_info = findViewById<RecyclerView>(R.id.rv_bank_card_info)
        // Stays hidden until a card response decides between the list and the empty layout.
        rv_bank_card_info.setVisibility(View.GONE)
        setPaddingBar(findViewById(R.id.app_bar))
        adapter = BankCardInfoAdapter(cardList)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_bank_card_info).setLayoutManager(layoutManager)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.rv_bank_card_info).setAdapter(adapter)
        findViewById<RecyclerView>(R.id.rv_bank_card_info).setItemAnimator(DefaultItemAnimator())
        findViewById<RecyclerView>(R.id.rv_bank_card_info).setFocusable(false)

    }

    override fun onResume() {
        super.onResume()
        // Safe calls tolerate the missing layout from the early return in onCreate; resetting
        // visibility here keeps a stale list from showing while the reload runs.
        findViewById<LinearLayout>(R.id.layout_no_bank_card)?.setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_add_card)?.setVisibility(View.GONE)
        findViewById<RecyclerView>(R.id.rv_bank_card_info)?.setVisibility(View.GONE)
        findViewById<MetroLoadView>(R.id.mlv_loading)?.startLoading()
        loadProfile(true)
    }

    /**
     * Passes false; loadBankCards handles both values the same way.
     */
    private fun reloadBankCards() {
        loadBankCards(false)
    }

    private fun loadBankCards(loading: Boolean) {
        // With no stored token no request is sent, and the spinner started in onResume is stopped
        // here.
        if (MyApplication.userInfoPrefs.getString("token", "") == "") {
            findViewById<MetroLoadView>(R.id.mlv_loading).stopLoading()
            return
        }
        HttpRequest(activityContext)
                .setUrl("https://api.metro.example/ucity/user/bind/card/detail")
                .build()
                .setCallback(object : HttpRequest.ResponseCallback {
                    override fun onFailure(errorCode: Int, errorDesc: String?) {
                        runOnUiThread {
                            // The spinner is stopped only while its root view is visible.
                            if (findViewById<MetroLoadView>(R.id.mlv_loading).getRootView().getVisibility() === View.VISIBLE) {
                                findViewById<MetroLoadView>(R.id.mlv_loading).stopLoading()
                            }
                            MyApplication.showToast(errorDesc)
                        }
                    }

                    override fun onSuccess(jsonData: Any?) {
                        runOnUiThread {
                            try {
                                if (findViewById<MetroLoadView>(R.id.mlv_loading).getRootView().getVisibility() === View.VISIBLE) {
                                    findViewById<MetroLoadView>(R.id.mlv_loading).stopLoading()
                                }
                                // A missing Items array throws JSONException, which the catch
                                // turns into a failure toast.
                                val jsonObject = jsonData as JSONObject
                                val jsonArrayData = jsonObject.getJSONArray("Items")
                                // An empty array shows the empty layout and leaves cardList as it
                                // was, only hidden.
                                if (jsonArrayData.length() > 0) {
                                    // Clearing before the refill keeps cards from being duplicated
                                    // on every resume.
                                    cardList.clear()
                                    for (i in 0..jsonArrayData.length() - 1) {
                                        val `object` = jsonArrayData.getJSONObject(i)
                                        val endCardCode = `object`.getString("EndCardCode")
                                        guidBind = `object`.getString("GuidBind")
                                        var bankName = `object`.getString("BankName")
                                        // An empty BankName is replaced with a fixed fallback
                                        // label.
                                        if (bankName == "")
                                            bankName = "银联卡"
                                        var card = CardItem(bankName, endCardCode, "")
                                        // CardItem fields carry other data here: position holds
                                        // CardType, remark holds GuidBind and statusText holds
                                        // BankCode.
                                        card.position = `object`.getInt("CardType")
                                        // A missing IsMaster key counts as not master.
                                        val isMaster = if (`object`.has("IsMaster")) `object`.getBoolean("IsMaster") else false
                                        card.selected = isMaster
                                        card.remark = `object`.getString("GuidBind")
                                        card.statusText = `object`.getString("BankCode")
                                        // The master card is always listed first
                                        if (isMaster)
                                            // For items A, B (master), C the list becomes B, A, C;
                                            // if two items are master, the later one ends up
                                            // first.
                                            cardList.add(0, card)
                                        else
                                            cardList.add(card)
                                    }

                                    findViewById<RecyclerView>(R.id.rv_bank_card_info).setVisibility(View.VISIBLE)
                                    findViewById<LinearLayout>(R.id.layout_no_bank_card).setVisibility(View.GONE)
                                    findViewById<TextView>(R.id.tv_add_card).setVisibility(View.VISIBLE)
                                    Log.e("list_bank_card.length", cardList.size.toString())
                                    // Called after the whole list has been rebuilt so the
                                    // RecyclerView redraws from the refilled cardList.
                                    adapter!!.notifyDataSetChanged()
                                } else {
                                    findViewById<RecyclerView>(R.id.rv_bank_card_info).setVisibility(View.GONE)
                                    findViewById<LinearLayout>(R.id.layout_no_bank_card).setVisibility(View.VISIBLE)
                                    findViewById<TextView>(R.id.tv_add_card).setVisibility(View.GONE)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                MyApplication.showToast("加载失败")
                            }

                        }
                    }
                })
                .execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy so the dialog and timer are dropped when the screen ends.
        releaseResources()
    }

    private fun loadProfile(showLoading: Boolean) {
        // Checks the preferences token, not MyApplication.token as onCreate does.
        if (MyApplication.userInfoPrefs.getString("token", "") == "") {
            return
        }
        val cacheManager = MyApplication.cacheManager
        // True on the onResume path and false on handler retries, which keep the current views as
        // they are.
        if (showLoading) {
            findViewById<RecyclerView>(R.id.rv_bank_card_info).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.layout_no_bank_card).setVisibility(View.GONE)
            findViewById<MetroLoadView>(R.id.mlv_loading).startLoading()
        }
        HttpRequest(activityContext)
                .setUrl("https://api.metro.example/ucity/user/person/profile")
                .build()
                .setCallback(object : HttpRequest.ResponseCallback {
                    override fun onFailure(errorCode: Int, errorDesc: String?) {
                        runOnUiThread {
                            MyApplication.showToast(errorDesc)
                            if (showLoading) findViewById<MetroLoadView>(R.id.mlv_loading).stopLoading()
                        }
                    }

                    override fun onSuccess(jsonData: Any?) {
                        runOnUiThread {
                            try {
                                val jsonObject = jsonData as JSONObject
                                // The full profile JSON is cached under user_info_data before any
                                // field is read, so it is stored even if a later getBoolean or
                                // getInt throws.
                                cacheManager.put("user_info_data", jsonObject)
                                bindCard = jsonObject.getBoolean("BindCard")
                                // commit writes synchronously, so the flag is stored before the
                                // card request starts.
                                MyApplication.prefsEditor.putBoolean("BindCard", bindCard).commit()
                                val extension = jsonObject.getInt("Extension")
                                MyApplication.prefsEditor.putInt("Extension", extension).commit()
                                // The spinner keeps running until the card response stops it.
                                if (bindCard) {
                                    reloadBankCards()
                                } else {
                                    // Stopped here whatever showLoading was, because no card
                                    // request follows.
                                    findViewById<MetroLoadView>(R.id.mlv_loading).stopLoading()
                                    findViewById<RecyclerView>(R.id.rv_bank_card_info).setVisibility(View.GONE)
                                    findViewById<LinearLayout>(R.id.layout_no_bank_card).setVisibility(View.VISIBLE)
                                    findViewById<TextView>(R.id.tv_add_card).setVisibility(View.GONE)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                MyApplication.showToast("加载失败")
                                if (showLoading) {
                                    findViewById<MetroLoadView>(R.id.mlv_loading).stopLoading()
                                }
                            }

                        }
                    }
                })
                .execute()
    }

    /**
     * Also called by the handler on the fourth retry; timer is set to null, so a later call skips
     * cancel through the safe call.
     */
    fun releaseResources() {
        progressDialog?.dismiss()
        timer?.cancel()
        timer = null

    }

}
