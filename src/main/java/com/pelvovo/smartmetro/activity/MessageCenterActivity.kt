/*
 * Shows a paged list of event messages in a RecyclerView. When a token is set, each (re)load
 * starts the list with an order entry and a notice entry read from the cache. All fetching goes
 * through loadMessages: onCreate calls it once, the scroll listener calls it at the bottom, and
 * swipe-refresh calls it through resetAndLoad. The fields pageIndex, loading, hasMore, firstPage
 * and requestSerial decide whether a request starts and which page it asks for. Every response
 * moves to the UI thread and is dropped if a newer request has started, and a footer added by the
 * wrapper shows the loading, end or blank state.
 */
package com.pelvovo.smartmetro.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvovo.smartmetro.Adapter.MessageCenterAdapter
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.Util.DateUtil
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.model.NoticeItem
import com.pelvovo.smartmetro.common.MessageType
import com.pelvovo.smartmetro.Util.NetworkUtil
import com.pelvovo.smartmetro.http.HttpRequest
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper

import org.json.JSONObject

class MessageCenterActivity : BaseActivity() {

    /**
     * Wraps adapter and appends footView after its items, so change notifications go to this
     * wrapper.
     */
    private lateinit var adapterWrapper: HeaderAndFooterWrapper<Any>
    private lateinit var footView: View
    private lateinit var adapter: MessageCenterAdapter
    /**
     * Last page number requested. It is 0 before any request and after a refresh.
     */
    private var pageIndex = 0
    /**
     * True while a request is running. It blocks a second request from the repeated onScrolled
     * calls at the bottom.
     */
    private var loading = false
    /**
     * Raised by one for each request. A callback whose captured value no longer matches is stale;
     * for example, when request 3 is still running and a refresh starts request 4, the late reply
     * to 3 is ignored.
     */
    private var requestSerial = 0
    /**
     * The list handed to the adapter. It is cleared and filled here, and the wrapper is then
     * notified.
     */
    private val messages: ArrayList<NoticeItem> = ArrayList()
    private var hasMore = true
    /**
     * Marks that the next successful response is the first page of a load, so the system entries
     * are rebuilt before the items are appended.
     */
    private var firstPage: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 255, 255, 255)
        }
        val backtns = findViewById<Toolbar>(R.id.toolbar)

        backtns.setNavigationOnClickListener {
            finish()
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }

        // The footer is inflated with a null parent and attached only through the wrapper.
        setPaddingBar(findViewById(R.id.rl_main))
        footView = layoutInflater.inflate(R.layout.layout_rv_footer, null)
        (footView.findViewById<View>(R.id.tv_text) as TextView).setTextColor(Color.parseColor("#8ba0bf"))
        adapter = MessageCenterAdapter(messages)
        adapterWrapper = HeaderAndFooterWrapper<Any>(adapter)
        adapterWrapper.addFootView(footView)
        val linearLayoutManager = LinearLayoutManager(activityContext)
        (findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager = linearLayoutManager
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        (findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = adapterWrapper
        (findViewById<View>(R.id.recyclerView) as RecyclerView).itemAnimator = DefaultItemAnimator()
        (findViewById<View>(R.id.recyclerView) as RecyclerView).isFocusable=false
        // Starts the first request for page 1 before the scroll and refresh listeners are
        // attached.
        loadMessages()
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reached the bottom: load the next page, or just clear the footer when offline
                if (!recyclerView.canScrollVertically(1)) {
                    // Once HasElse comes back false, reaching the bottom does nothing until a
                    // refresh sets hasMore to true again.
                    if (hasMore) {
                        if (NetworkUtil.isNetworkAvailable(MyApplication.getContext())) {
                            loadMessages()
                        } else {
                            clearFooter()
                        }
                    }
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            // The spinner is hidden at once; progress is shown by the footer instead.
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
            resetAndLoad()
        }
    }

    private fun resetAndLoad() {
        pageIndex = 0
        hasMore = true
        // Clearing loading here lets a refresh start even while an earlier request is still
        // running; that request's late response is then ignored. pageIndex 0 makes the next
        // request fetch page 1.
        loading = false
        firstPage = true
        loadMessages()
    }

    /**
     * Does nothing while a request is running or when no pages remain. Otherwise it requests the
     * next page with a page size of 20 and handles the reply on the UI thread.
     */
    private fun loadMessages() {
        if (!loading && hasMore) {
            loading = true
            // Pages are 1-based: the counter starts at 0 and is bumped before each request, so the
            // first call asks for page 1. A failed request steps the counter back so the same
            // page is asked for again.
            pageIndex++
            val request = ++requestSerial
            // Shown before the request runs; a success or failure callback later replaces it with
            // end text or a blank footer.
            showFooterLoading()
            HttpRequest(this)
                    .setUrl("https://api.transit.example/itps/message/event")
                    .build()
                    .addParam("PageIndex", pageIndex)
                    .addParam("PageSize", 20)
                    .execute(object : HttpRequest.ResponseCallback {
                        override fun onSuccess(data: Any?) {
                            runOnUiThread {
                                if (request != requestSerial) return@runOnUiThread
                                // The first page of a (re)load starts with the fixed order and notice entries
                                if (firstPage) {
                                    // This clears messages, so the old list is replaced only when
                                    // the first page actually arrives, and the items stay on
                                    // screen while a refresh is still loading.
                                    addSystemMessages()
                                }
                                firstPage = false
                                val json = data as JSONObject
                                val dataArray = Util.toList(json.getJSONArray("Items"))
                                dataArray.forEach {
                                    val `object` = it as HashMap<String, Any?>
                                    messages.add(NoticeItem(
                                            `object`["Id"] as Int,
                                            `object`["Title"].toString(),
                                            `object`["Content"].toString(),
                                            `object`["ImageUrl"].toString(),
                                            DateUtil.formatDateString(`object`["TimeCreate"].toString()),
                                            MessageType.活动,
                                            `object`["JumpUrl"].toString(),
                                            `object`["TimeInvalid"].toString()))
                                };
                                // A missing HasElse key makes getBoolean throw, which skips the
                                // notify and loading reset below.
                                hasMore = json.getBoolean("HasElse")
                                if (!hasMore) {
                                    // Uses the size of the last page only. A final page of 15
                                    // items shows the end text, while one of 7 leaves the footer
                                    // blank.
                                    setFooterEndText(dataArray.size)
                                }
                                adapterWrapper.notifyDataSetChanged()
                                findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
                                // Cleared only after the list is updated, so a scroll event during
                                // the update cannot start the next page early.
                                loading = false
                                (findViewById<RelativeLayout>(R.id.rl_empty)).visibility = if (dataArray.size < 1 && TextUtils.isEmpty(MyApplication.token)) View.VISIBLE else View.GONE
                            }
                        }

                        // Rolls back the page counter but leaves hasMore as it was, so the next
                        // scroll to the bottom asks for the same page again.
                        override fun onFailure(code: Int, msg: String?) {
                            runOnUiThread {
                                if (request != requestSerial) return@runOnUiThread
                                pageIndex--
                                loading = false
                                clearFooter()
                            }
                        }
                    })
        }
    }

    /**
     * Always empties messages. Without a token it returns at that point, so the reloaded list
     * holds only the fetched items.
     */
    private fun addSystemMessages() {
        messages.clear()
        if (TextUtils.isEmpty(MyApplication.token)) return
        // When a cached JSON exists, its title, text, time and dot fields build the entry.
        // Otherwise a placeholder with the no-new-message text and empty time and dot is used.
        var json = MyApplication.cacheManager.getJson("/itps/message/ordertmpText")
        if (json != null) {
            messages.add(NoticeItem(
                    json["title"].toString(),
                    json["text"].toString(),
                    "drawable://2131231175",
                    json["time"].toString(),
                    json["dot"].toString(),
                    MessageType.订单相关))
        } else {
            messages.add(NoticeItem(
                    "订单相关",
                    activityContext.getString(R.string.no_new_message),
                    "drawable://2131231175",
                    "",
                    "",
                    MessageType.订单相关))
        }
        // Same pattern as the order entry, using the notice cache key and a different drawable.
        json = MyApplication.cacheManager.getJson("/itps/message/noticetmpText")
        if (json != null) {
            messages.add(NoticeItem(
                    json["title"].toString(),
                    json["text"].toString(),
                    "drawable://2131231174",
                    json["time"].toString(),
                    json["dot"].toString(),
                    MessageType.通知))
        } else {
            messages.add(NoticeItem(
                    "通知",
                    activityContext.getString(R.string.no_new_message),
                    "drawable://2131231174",
                    "",
                    "",
                    MessageType.通知))
        }
    }


    /**
     * The footer text is set to the loading string.
     */
    private fun showFooterLoading() {
        (footView.findViewById<View>(R.id.progress) as ProgressBar).visibility = View.VISIBLE
        (footView.findViewById<View>(R.id.tv_text) as TextView).text = "加载中……"
    }

    /**
     * Hides the progress bar, then shows the end text only if the last page held more than 10
     * items.
     */
    private fun setFooterEndText(dataCount: Int) {
        (footView.findViewById<View>(R.id.progress) as ProgressBar).visibility = View.GONE
        (footView.findViewById<View>(R.id.tv_text) as TextView).text = if (dataCount > 10) "已加载所有。" else ""
    }

    /**
     * Blanks the footer without changing hasMore, so a later scroll can still load.
     */
    private fun clearFooter() {
        (footView.findViewById<View>(R.id.tv_text) as TextView).text = ""
        (footView.findViewById<View>(R.id.progress) as ProgressBar).visibility = View.GONE
    }

    /**
     * Runs on every resume, including the first one right after onCreate, so refreshHeaders always
     * runs on the adapter created there.
     */
    override fun onResume() {
        super.onResume()
        adapter.refreshHeaders()
    }

}
