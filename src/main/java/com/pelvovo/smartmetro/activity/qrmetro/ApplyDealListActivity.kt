/*
 * Shows a paged list of applied deals with a loading footer, pull-to-refresh and an empty-state
 * view. initViews wraps ApplyDealAdapter over dataList in a HeaderAndFooterWrapper that carries
 * the footer card, then installs the scroll and refresh listeners. Paging state lives in page and
 * isLoading. Reaching the bottom while online advances page, and a refresh resets it to 1.
 * Reaching the bottom offline clears the footer and shows rl_empty.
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
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvovo.smartmetro.Adapter.ApplyDealAdapter
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.model.ApplyDealItem
import com.pelvovo.smartmetro.Util.NetworkUtil
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper
import kotlinx.android.synthetic.main.activity_apply_deal_list.*

class ApplyDealListActivity : BaseActivity() {

    private var adapter: ApplyDealAdapter? = null
    private var headerFooterAdapter: HeaderAndFooterWrapper<Any>? = null
    // Starts empty and is handed to ApplyDealAdapter once in initViews.
    private val dataList = arrayListOf<ApplyDealItem>()
    // Page counter that starts at 1, goes up on each bottom-of-list scroll event while online and
    // not loading, and goes back to 1 on refresh.
    private var page: Int = 1
    private val pageSize: Int = 10
    private var layoutManager: LinearLayoutManager? = null
    private var footerText: TextView? = null
    private var footerProgress: ProgressBar? = null
    // While true, reaching the end of the list neither advances page nor shows the empty state.
    private var isLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_deal_list)
        setPaddingBar(main_content)
        initViews()
    }

    /**
     * Init views.
     */
    fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(0xff, 0xff, 0xff, 0xff)
        }
        toolbar.setNavigationOnClickListener{onBackPressed()}

        //初始化底部加载布局
        val footerCard = layoutInflater.inflate(R.layout.layout_rv_footer, null)
        footerText = footerCard.findViewById<TextView>(R.id.tv_footer_text)
        footerText!!.setTextColor(Color.parseColor("#8ba0bf"))
        footerProgress = footerCard.findViewById<ProgressBar>(R.id.pb_loading)
        adapter = ApplyDealAdapter(dataList)
        // The footer belongs to the wrapper, not to ApplyDealAdapter, so the RecyclerView is given
        // headerFooterAdapter below.
        headerFooterAdapter = HeaderAndFooterWrapper(adapter!!)
        headerFooterAdapter!!.addFootView(footerCard)
        layoutManager = LinearLayoutManager(this)
        val rv_qr_apply_deal = findViewById<RecyclerView>(R.id.rv_qr_apply_deal)
        rv_qr_apply_deal.layoutManager = layoutManager
        layoutManager!!.orientation = LinearLayoutManager.VERTICAL
        rv_qr_apply_deal.adapter = headerFooterAdapter
        rv_qr_apply_deal.itemAnimator = DefaultItemAnimator()
        rv_qr_apply_deal.isFocusable = false
        rv_qr_apply_deal.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the last row, here the footer, is in view. onScrolled is called for each scroll
                // step, so this check runs repeatedly.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isLoading) {
                        if (NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
                            page++
                        } else {
                            // Offline, page stays unchanged and the empty view replaces the
                            // footer's text and spinner.
                            showEmptyState()
                        }
                    }
                }

            }
        })

        //下拉刷新
        val swipe_container = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        //设置下拉刷新

        swipe_container.setOnRefreshListener{

            // The spinner stops at once, and paging returns to the first page with isLoading
            // cleared.
            swipe_container.isRefreshing = false
            page = 1
            isLoading = false
        }
    }

    /**
     * Show empty state.
     */
    private fun showEmptyState() {
        // Needs footerText and footerProgress set by initViews first, or the !! calls throw.
        footerText!!.text = ""
        footerProgress!!.visibility = View.GONE
        rl_empty.visibility = View.VISIBLE
    }
}
