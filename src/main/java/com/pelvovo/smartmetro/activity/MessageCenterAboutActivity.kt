/*
 * Shows a paged list of notices fetched from a server path passed in the intent, in a RecyclerView
 * whose adapter is wrapped to carry a footer row. Every load goes through requestMessages: once on
 * create, again when the list is scrolled to the bottom, and after pull-to-refresh via resetState.
 * The fields loading, hasMore, pageCount, refreshing and requestSerial are shared between these
 * paths and decide whether a request is sent and how its response is applied. A successful
 * response appends parsed items to messageList, clearing it first when refreshing, then updates
 * the footer, the adapter and the empty view on the UI thread.
 */
package com.pelvovo.smartmetro.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.pelvovo.smartmetro.Adapter.MessageCenterAboutAdapter
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.model.NoticeItem
import com.pelvovo.smartmetro.common.MessageType
import com.pelvovo.smartmetro.Util.NetworkUtil
import com.pelvovo.smartmetro.http.HttpRequest
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper
import kotlinx.android.synthetic.main.activity_message_center_about.*

import org.json.JSONObject

class MessageCenterAboutActivity : BaseActivity() {

    /**
     * Wraps MessageCenterAboutAdapter so the footer becomes the last row; notifications go through
     * this wrapper so the footer position is counted.
     */
    private lateinit var messageCenterAdapter: HeaderAndFooterWrapper<Any>
    private lateinit var footView: View
    /**
     * Page index sent as PageIndex; it is raised before each request and lowered again on error,
     * so the same page is asked for on the next try.
     */
    private var pageCount = 0
    /**
     * True while a request is in flight, so repeated onScrolled calls at the bottom do not send
     * duplicate requests.
     */
    private var loading = false
    private lateinit var messageType: MessageType
    /**
     * The inner adapter holds this same list, so adding items here and notifying the wrapper is
     * enough to update the view.
     */
    private val messageList = ArrayList<NoticeItem>()
    /**
     * Taken from the server's HasElse flag; once false, scrolling sends nothing more until a
     * refresh resets it.
     */
    private var hasMore = true
    // when set, the next successful response replaces the current list
    private var refreshing = true
    /**
     * Relative path from the "loadUrl" extra; while it is empty, requestMessages does nothing.
     */
    private var url = ""
    /**
     * Raised for each request and captured by its callback, which ignores itself if a newer
     * request has started; for example, if request 3 is pending and a refresh starts request 4,
     * the later reply to 3 is dropped.
     */
    private var requestSerial = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center_about)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }
        toolbar.setNavigationOnClickListener { _ ->
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }

        setPaddingBar(findViewById(R.id.rl_title))

        // Inflated without a parent because the wrapper places it as the footer row.
        footView = layoutInflater.inflate(R.layout.layout_rv_footer, null)
        footView.findViewById<TextView>(R.id.tv_text).setTextColor(Color.parseColor("#8ba0bf"))

        messageCenterAdapter = MessageCenterAboutAdapter(messageList).let {
            HeaderAndFooterWrapper(it)
        }
        messageCenterAdapter.run {
            addFootView(footView)
        }

        val linearLayoutManager = LinearLayoutManager(activityContext)

        recyclerView.run {
            layoutManager = linearLayoutManager
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.adapter = messageCenterAdapter

        recyclerView.run {
            itemAnimator = DefaultItemAnimator()
            isFocusable = false
        }


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) being false means the list is at its bottom edge.
                if (!recyclerView.canScrollVertically(1) && hasMore) {
                    if (NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
                        requestMessages()
                    } else
                        hideLoadingFooter()
                }
            }
        })

        swipe_container.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is hidden at once; the list shows the loading footer while the new
                // first page is fetched.
                swipe_container.isRefreshing = false
                resetState()
            }
        })

        url = intent.getStringExtra("loadUrl")
        // messageType is set only when the extra is present.
        if(intent.getSerializableExtra("EnumMessageType")!=null)
        {
            messageType = intent.getSerializableExtra("EnumMessageType") as MessageType
        }

        tv_toolbar.text = intent.getStringExtra("title")

        requestMessages()

    }

    /**
     * Returns to page 1 and clears loading so a refresh can start even while an older request is
     * pending; that older reply is discarded by the serial check.
     */
    private fun resetState() {
        pageCount = 0
        hasMore = true
        loading = false
        refreshing = true
        requestMessages()
    }

    private fun requestMessages() {
        if (!TextUtils.isEmpty(url) && !loading && hasMore) {
            loading = true
            // The first call moves pageCount from 0 to 1, so pages are counted from 1.
            pageCount++
            val request = ++requestSerial
            showLoadingFooter()

            HttpRequest(activityContext)
                    .setUrl("https://api.metro.example" + url)
                    .addParam("ITPS_TOKEN", MyApplication.token)
                    .addParam("PageIndex", pageCount)
                    .addParam("PageSize", 20)
                    .execute(object : HttpRequest.ResponseCallback {
                        override fun onError(code: Int, msg: String?) {
                            if (request != requestSerial) return
                            pageCount--
                            MyApplication.showToast(msg)
                            runOnUiThread {
                                loading = false
                                hideLoadingFooter()
                            }
                        }

                        override fun onSuccess(obj: Any?) {
                            if (request != requestSerial) return
                            // The old list is cleared only when the first reply arrives, so old
                            // items stay visible until replaced.
                            if (refreshing)
                                clearMessages()
                            refreshing = false
                            val jo = obj as JSONObject
                            // Each item becomes a map whose fields are cast or stringified into a
                            // NoticeItem.
                            val jl = Util.toList(jo.getJSONArray("Items"))
                            for (obj1 in jl) {
                                obj1 as HashMap<String, Any>
                                messageList.add(NoticeItem(obj1["Id"] as Int, obj1["Title"].toString(),
                                        obj1["Content"].toString(), obj1["ImageUrl"].toString(),
                                        obj1["TimeCreate"].toString(),
                                        messageType,
                                        obj1["JumpUrl"].toString(),
                                        obj1["IsRead"] as Boolean,
                                        obj1["OrderCode"].toString()
                                ))
                            }
                            hasMore = jo.getBoolean("HasElse")
                            runOnUiThread {
                                // The footer's end state is set only after the last page.
                                if (!hasMore)
                                    setFooterState(jl.size)
                                messageCenterAdapter.notifyDataSetChanged()
                                swipe_container.isRefreshing = false
                                loading = false
                                // The empty view and the list swap visibility, so exactly one of
                                // them shows.
                                rl_empty.visibility = if (messageList.size < 1) View.VISIBLE else View.GONE
                                recyclerView.visibility  = if (messageList.size < 1) View.GONE else  View.VISIBLE
                            }
                        }

                    })
        }
    }

    private fun clearMessages() {
        messageList.clear()
    }

    private fun showLoadingFooter() {
        footView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        footView.findViewById<TextView>(R.id.tv_text).text = "加载中……"
    }

    /**
     * count is the size of the last page; the end text is shown only when it exceeds 10. A final
     * page of 20 items shows it, while one of 5 leaves the footer blank.
     */
    private fun setFooterState(count: Int) {
        footView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        footView.findViewById<TextView>(R.id.tv_text).text = if (count > 10) "已加载所有。" else ""
    }

    /**
     * Clears the footer after an error or when offline, so no spinner stays visible.
     */
    private fun hideLoadingFooter() {
        footView.findViewById<TextView>(R.id.tv_text).text = ""
        footView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

}
