/*
 * Lists the refund records for one order in a RecyclerView whose adapter is wrapped so that a
 * status footer follows the rows. initView reads the order code from the intent and builds the
 * toolbar, footer and list. It then fetches once, and again on each swipe refresh. fetchRefundList
 * puts the footer in its loading state and parses the JSON reply into a fresh list. It swaps that
 * list into the shared refunds list on the UI thread. The show and hide helpers then set the
 * footer text, the spinner and the empty layout to match the outcome.
 */
package com.pelvovo.smartmetro.activity.qrmetro

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvovo.smartmetro.Adapter.RefundAdapter
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.model.RefundItem
import com.pelvovo.smartmetro.http.HttpRequest
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper
import org.json.JSONException
import org.json.JSONObject

class RefundListActivity : BaseActivity() {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var refundAdapter: RefundAdapter
    /**
     * Holds refundAdapter with the footer added; change notifications go to this wrapper, because
     * it is the adapter the RecyclerView holds.
     */
    private lateinit var wrapperAdapter: HeaderAndFooterWrapper<*>
    /**
     * Shared by reference with refundAdapter, so it is only cleared and refilled in place, on the
     * UI thread, and never reassigned.
     */
    private val refunds: ArrayList<RefundItem> = ArrayList()
    /**
     * Sent as the only request parameter; initView sets it before the first fetch.
     */
    private var orderCode: String = ""
    private lateinit var loadingBar: ProgressBar
    private lateinit var footerText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_list)
        setPaddingBar(findViewById<LinearLayout>(R.id.main_content))
        initView()
    }

    fun initView() {
        orderCode = intent.getStringExtra("OrderCode")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))//添加Toolbar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)//设置返回键可用
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        //设置footerView
        val footerView = layoutInflater.inflate(R.layout.layout_rv_footer, null)
        // The footer's text and spinner are kept in fields so that the state helpers can switch
        // between the loading, no-more and blank states.
        footerText = footerView.findViewById<TextView>(R.id.tv_loading_text)
        footerText.setTextColor(Color.parseColor("#8ba0bf"))
        loadingBar = footerView.findViewById<ProgressBar>(R.id.loading_bar)
        refundAdapter = RefundAdapter(refunds)
        wrapperAdapter = HeaderAndFooterWrapper<Any>(refundAdapter)
        wrapperAdapter.addFootView(footerView)

        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_refund_list).layoutManager = layoutManager
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // The wrapper, not refundAdapter itself, is set here so that the footer row appears after
        // the refund rows.
        findViewById<RecyclerView>(R.id.rv_refund_list).adapter = wrapperAdapter
        findViewById<RecyclerView>(R.id.rv_refund_list).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rv_refund_list).isFocusable = false

        fetchRefundList()
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            // The swipe spinner stops at once; while a request runs, progress is shown by the
            // footer's loading state instead.
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
            fetchRefundList()
        }
    }

    private fun showLoading() {
        loadingBar.visibility = View.VISIBLE
        footerText.text = "加载中……"
    }

    private fun hideLoading() {
        loadingBar.visibility = View.GONE
        footerText.text = ""
        findViewById<RelativeLayout>(R.id.rl_empty).visibility=View.GONE
    }

    /**
     * Used when Count is nonzero; one request returns the whole list, so the footer says there is
     * nothing more to load.
     */
    private fun showNoMore() {
        loadingBar.visibility = View.GONE
        footerText.text = "没有更多信息了"
        findViewById<RelativeLayout>(R.id.rl_empty).visibility= View.GONE
    }
    /**
     * Blanks the footer and reveals the empty-state layout instead.
     */
    private fun showEmpty(){
        footerText.text = ""
        loadingBar.visibility= View.GONE
        findViewById<RelativeLayout>(R.id.rl_empty).visibility= View.VISIBLE
    }

    private fun fetchRefundList() {
        // Each call replaces the whole list rather than appending to it, so repeated refreshes
        // never duplicate rows.
        showLoading()
        HttpRequest(activityContext)
                .url("https://qrapi.transit-service.example/itps/api/qr/trade/refund/list")
                .params()
                .addParam("OrderCode", orderCode)
                .setCallback(object : HttpRequest.ResponseCallback {
                    override fun onSuccess(result: Any?) {
                        try {
                            val jsonObject = result as JSONObject
                            // Both Items and Count must be present; a missing key or a wrong type
                            // throws JSONException, which is handled below.
                            val items = jsonObject.getJSONArray("Items")
                            val count = jsonObject.getInt("Count")
                            // Rows are parsed into a local list first, so an error partway through
                            // leaves the shown refunds untouched.
                            val parsed = ArrayList<RefundItem>()
                            for (i in 0 until items.length()) {
                                val item = items[i] as JSONObject
                                val OrderCode = item.getString("OrderCode")
                                val Status = item.getInt("Status")
                                val TotalPrice = item.getString("TotalPrice")
                                val Price = item.getString("Price")
                                val TimeCreate = item.getString("TimeCreate")
                                val TimeUpdate = item.getString("TimeUpdate")

                                parsed.add(RefundItem(
                                        OrderCode, Status, TotalPrice, Price, TimeCreate, TimeUpdate
                                ))
                            }
                            // The list and views are changed only on the UI thread, and
                            // notifyDataSetChanged must follow the in-place refill.
                            runOnUiThread {
                                refunds.clear()
                                refunds.addAll(parsed)
                                wrapperAdapter.notifyDataSetChanged()
                                // The choice between the empty layout and the footer follows the
                                // server's Count, not the number of parsed rows.
                                if(count == 0){
                                    showEmpty()
                                }else{
                                    showNoMore()
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            MyApplication.showToast("数据请求失败,请检查网络")
                            // A parse error reuses the failure path with code -1, so the footer
                            // still leaves its loading state.
                            onFailure(-1, e.message)
                        }
                    }

                    override fun onFailure(code: Int, message: String?) {
                        runOnUiThread {
                            // A failure keeps any rows already shown. With none, the empty layout
                            // appears; otherwise only the footer is blanked. For example, a failed
                            // refresh over 3 rows keeps all 3.
                            if(refunds.size==0){
                                showEmpty()
                            }else {
                                hideLoading()
                            }
                        }
                    }
                })
                .execute()
    }
}
