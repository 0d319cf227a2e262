/*
 * Builds the home tab: four shortcut buttons, an auto-playing banner, three culture images, a
 * recommended news list and an ad image, all filled from one JSON document. onCreateView wires the
 * shortcuts and configures the banner. Then loadContent reads the JSON from the cache manager
 * under "main_content", or fetches it over HTTP, caches it and renders it on the UI thread.
 * renderContent rebuilds every section and, when tab 0 is current, attaches a scroll listener that
 * tints the status bar after the banner scrolls away. That listener is kept in a field so a later
 * render or onDestroyView can detach it. onResume refreshes the stored user profile when a token
 * exists and the page is visible.
 */
package com.pelvovo.smartmetro.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.AnalyticsHelper
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.activity.BankInformationActivity
import com.pelvovo.smartmetro.activity.MainActivity
import com.pelvovo.smartmetro.activity.WebViewActivity
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.net.ResponseChecker
import com.pelvovo.smartmetro.customview.BasePageFragment
import com.pelvovo.smartmetro.customview.ResizableImageView
import com.pelvovo.smartmetro.customview.TextImageView
import com.pelvovo.smartmetro.http.HttpRequest
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

import org.json.JSONException
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.x

class MainFragment : BasePageFragment() {

    companion object {
        /**
         * The Bundle attached here is empty, so arguments is non-null but onCreate finds nothing
         * to read.
         */
        fun newInstance(): MainFragment {
            val fragment = MainFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Root view assigned in onCreateView; every findViewById in this class goes through it, so any
     * member touching it before onCreateView runs throws from lateinit.
     */
    private lateinit var viewFragment: View

    /**
     * Banner height in pixels, cached by the scroll listener on its first event; 0 means not yet
     * measured, so a banner that truly measures 0 is re-measured on every scroll.
     */
    private var bannerHeight = 0

    private var firstLoad = true

    /**
     * The banner click handler indexes this list by position, so its order must match the list
     * passed to setImages.
     */
    private val bannerList = ArrayList<Any>()

    /**
     * Shared by reference with RecommendedNewsListAdapter; renderContent clears and refills it
     * before creating the adapter.
     */
    private var newsList = ArrayList<Any>()

    /**
     * The one scroll listener this fragment has added, or null; kept so the same instance can be
     * removed from the observer.
     */
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Does nothing when no listener is stored, and nulls the field afterwards, so repeated calls
     * are harmless; the isAlive check avoids the IllegalStateException a dead ViewTreeObserver
     * throws on removal.
     */
    private fun removeScrollListener() {
        val listener = scrollChangedListener ?: return
        val observer = viewFragment.findViewById<NestedScrollView>(R.id.scrollView).viewTreeObserver
        if (observer.isAlive) observer.removeOnScrollChangedListener(listener)
        scrollChangedListener = null
    }

    fun setBannerHeight(height: Int) {
        bannerHeight = height
    }

    fun getBannerHeight(): Int {
        return bannerHeight
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }

    }

    /**
     * Only clears firstLoad; the page content is loaded from onCreateView instead.
     */
    override fun loadData() {
        firstLoad = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        viewFragment = inflater.inflate(R.layout.fragment_main, container, false)

        // The first two shortcuts switch MainActivity tabs 1 and 2; the cast requires the host to
        // be MainActivity, otherwise the click throws ClassCastException.
        viewFragment.findViewById<TextImageView>(R.id.actionView1).setOnClickListener {
            AnalyticsHelper.onCountEvent(context, "main_function_click_event", " main_func_channel", "index0")
            (activity as MainActivity).setCurrentTab(1)
        }
        viewFragment.findViewById<TextImageView>(R.id.actionView2).setOnClickListener {
            AnalyticsHelper.onCountEvent(context, "main_function_click_event", " main_func_channel", "index1")
            (activity as MainActivity).setCurrentTab(2)
        }
        viewFragment.findViewById<TextImageView>(R.id.actionView3).setOnClickListener {
            AnalyticsHelper.onCountEvent(context, "main_function_click_event", " main_func_channel", "index2")
            // An empty or absent token (the default is "") counts as signed out, so the user is
            // sent to login instead of the bank information screen; the fourth shortcut follows
            // the same rule.
            if (MyApplication.userInfoPrefs.getString("token", "") == "") {
                MyApplication.startLoginDefault(context)
            } else {
                val intent = Intent(context, BankInformationActivity::class.java)
                startActivity(intent)
            }
        }
        viewFragment.findViewById<TextImageView>(R.id.actionView4).setOnClickListener {
            AnalyticsHelper.onCountEvent(context, "main_function_click_event", " main_func_channel", "index3")
            if (MyApplication.userInfoPrefs.getString("token", "") == "") {
                MyApplication.startLoginDefault(context)
            } else {
                val intent = Intent(context, QrMetroRecordListActivity::class.java)
                startActivity(intent)
            }
        }

        // Must run before loadContent, because a cache hit renders synchronously and starts the
        // banner straight away.
        setupBanner()

        loadContent()

        return viewFragment
    }

    private fun loadContent() {
        // A cache hit renders at once on the calling thread; a miss fetches the JSON, stores it so
        // later views render from cache, and renders on the UI thread. A cached entry is never
        // refreshed here.
        val que_obj = MyApplication.cacheManager.getAsJSONObject("main_content")
        try {
            if (que_obj != null) {
                renderContent(que_obj)
            } else {
                HttpRequest(context)
                        .setUrl("https://app.transit.example/json/main_content.json")
                        .setCallback(object : HttpRequest.ResponseCallback {
                            override fun onSuccess(obj: Any?) {
                                // The cast requires the callback value to be a JSONObject; any
                                // other type throws inside the callback, outside the try below.
                                val b = obj as JSONObject
                                MyApplication.cacheManager.put("main_content", obj)
                                // If the fragment has detached while the request ran, rendering is
                                // skipped but the response is still cached.
                                if (activity != null) activity!!.runOnUiThread { renderContent(b) }
                            }

                            // Failures are dropped: the page keeps its layout defaults and nothing
                            // is retried.
                            override fun onFailure(code: Int, msg: String?) {
                            }
                        }).execute()
            }
        } catch (e1: JSONException) {
            // Only the synchronous cache path reaches this catch; JSON errors on the network path
            // are handled inside renderContent.
            e1.printStackTrace()
        }
    }

    private fun setupBanner() {
        // Images and the image loader are not set here; renderContent supplies them and starts
        // playback.
        viewFragment.findViewById<Banner>(R.id.banner).setBannerStyle(BannerConfig.CIRCLE_INDICATOR)
        viewFragment.findViewById<Banner>(R.id.banner).setBannerAnimation(Transformer.Default)

        //设置轮播时间
        viewFragment.findViewById<Banner>(R.id.banner).isAutoPlay(true)
        viewFragment.findViewById<Banner>(R.id.banner).setDelayTime(5000)
        //设置指示器位置（当banner模式中有指示器时）
        viewFragment.findViewById<Banner>(R.id.banner).setIndicatorGravity(BannerConfig.CENTER)

    }

    /**
     * Sections fill in order: banner, culture images, news, scroll listener, ad. A missing array
     * key makes getJSONArray throw, which skips every later section. An empty banner list hides
     * the banner and returns early, so all later sections stay unrendered.
     */
    private fun renderContent(obj: JSONObject) {
        try {
            bannerList.clear()
            bannerList.addAll(Util.toList(obj.getJSONArray("TopBannerList")))
            if (bannerList.size == 0) {
                viewFragment.findViewById<Banner>(R.id.banner).visibility = View.GONE
                return
            }
            if (viewFragment.findViewById<Banner>(R.id.banner) == null) return
            viewFragment.findViewById<Banner>(R.id.banner).setImageLoader(BannerImageLoader())
            viewFragment.findViewById<Banner>(R.id.banner).setOnBannerListener(object : OnBannerListener {
                override fun OnBannerClick(position: Int) {
                    AnalyticsHelper.onCountEvent(context, "main_image_location_click_event", "main_banner_channel", "index$position")
                    // The unchecked cast relies on each banner item being a HashMap<String,
                    // String>; otherwise the click throws ClassCastException.
                    val map = bannerList[position] as HashMap<String, String>
                    // Items with an empty or missing jumpUrl open nothing, though the click is
                    // still counted.
                    if (!TextUtils.isEmpty(map["jumpUrl"])) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("URL", map["jumpUrl"])
                        intent.putExtra("title", map["title"])
                        context!!.startActivity(intent)
                    }
                }
            })
            viewFragment.findViewById<Banner>(R.id.banner).setImages(bannerList)
            viewFragment.findViewById<Banner>(R.id.banner).start()

            // Only the first three items are shown, each in a fixed view; with two items,
            // image_culture03 stays unbound, and items past the third are ignored.
            val cultureList = Util.toList(obj.getJSONArray("CultureList"))
            if (cultureList.size > 0) {
                bindCultureImage(cultureList[0], 0,
                        viewFragment.findViewById<ResizableImageView>(R.id.image_culture01))
            }
            if (cultureList.size > 1) {
                bindCultureImage(cultureList[1], 1,
                        viewFragment.findViewById<ResizableImageView>(R.id.image_culture02))
            }
            if (cultureList.size > 2) {
                bindCultureImage(cultureList[2], 2,
                        viewFragment.findViewById<ResizableImageView>(R.id.image_culture03))
            }

            newsList.clear()
            newsList.addAll(Util.toList(obj.getJSONArray("RecommendedNewsList")))
            viewFragment.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
                    context)
            // Nested scrolling is off so the list moves with the surrounding NestedScrollView
            // rather than scrolling by itself.
            viewFragment.findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
            viewFragment.findViewById<RecyclerView>(R.id.recyclerView).adapter = RecommendedNewsListAdapter(
                    newsList)


            if (activity != null) {
                // The host must be MainActivity: otherwise the !! below throws
                // NullPointerException, the generic catch swallows it and the ad section is
                // skipped.
                val mainActivity = activity as? MainActivity
                val statusColor = Color.parseColor("#68aaf2")

                // The scroll listener is only attached if tab 0 is current when the content
                // renders. Any listener from an earlier render is removed first.
                if (mainActivity!!.isCurrentPage(0)) {
                    // Removing the earlier listener first keeps a second render, such as a fresh
                    // fetch, from stacking listeners.
                    removeScrollListener()
                    val scrollView = viewFragment.findViewById<NestedScrollView>(R.id.scrollView)
                    // Tint the status bar once the banner has scrolled out of view
                    scrollView.viewTreeObserver.addOnScrollChangedListener(
                            object : ViewTreeObserver.OnScrollChangedListener {
                                override fun onScrollChanged() {
                                    // Events while another tab is current are ignored, leaving the
                                    // status bar as that tab set it.
                                    if (mainActivity.isCurrentPage(0) == false) return
                                    // Measured lazily because the banner has no height until
                                    // layout has run, which may be after render.
                                    if (getBannerHeight() == 0) {
                                        val banner = viewFragment.findViewById<Banner>(R.id.banner)
                                        setBannerHeight(banner.measuredHeight)
                                    }
                                    val decorView: View = mainActivity.window.decorView
                                    // Each scroll event resets the system UI visibility to this
                                    // single flag, replacing any other flags, so content stays
                                    // laid out behind the status bar.
                                    val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    decorView.setSystemUiVisibility(option)
                                    // Window.statusBarColor exists only from API 21; older devices
                                    // keep their default bar.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        val scrollV = viewFragment.findViewById<NestedScrollView>(
                                                R.id.scrollView).scrollY
                                        // Threshold is banner height minus 120 px: with a 480 px
                                        // banner the colour appears once scrollY exceeds 360. If
                                        // the height is still 0, the threshold is -120, so any
                                        // scroll position gets the colour.
                                        if (scrollV > getBannerHeight() - 120) {
                                            mainActivity.window.statusBarColor = statusColor //设置状态栏颜色
                                        } else {
                                            mainActivity.window.statusBarColor = Color.TRANSPARENT
                                        }
                                    }
                                }
                            }.also { scrollChangedListener = it })
                }
            }

            val adList = Util.toList(obj.getJSONArray("AdvertisementList"))
            // Only the first advertisement is shown; any others are ignored.
            if (adList.size > 0) {
                viewFragment.findViewById<ImageView>(R.id.iv_ad).visibility = View.VISIBLE
                val adMap = adList[0] as HashMap<String, String>
                MyApplication.cardHelper.loadImage(viewFragment.findViewById<ImageView>(R.id.iv_ad), adMap["ImageUrl"])
                viewFragment.findViewById<ImageView>(R.id.iv_ad).setOnClickListener {
                    AnalyticsHelper.onCountEvent(context, "main_image_location_click_event", "main_ad_channel", "index0")
                    if (!TextUtils.isEmpty(adMap["jumpUrl"])) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("URL", adMap["jumpUrl"])
                        intent.putExtra("title", adMap["title"])
                        context!!.startActivity(intent)
                    }
                }
            } else {
                viewFragment.findViewById<ImageView>(R.id.iv_ad).visibility = View.GONE
            }

        } catch (e1: JSONException) {
            // A JSONException hides the ad image while sections already rendered stay visible;
            // other exceptions are only logged.
            viewFragment.findViewById<ImageView>(R.id.iv_ad).visibility = View.GONE
            e1.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the banner, there is no jumpUrl check: WebViewActivity opens even when jumpUrl is
     * missing. The fragment's startActivity is used, so it must still be attached when clicked.
     */
    fun bindCultureImage(a: Any, index: Int, view: ImageView) {
        val map = a as HashMap<String, String>
        MyApplication.cardHelper.loadImage(view, map["ImageUrl"])
        view.setOnClickListener {
            AnalyticsHelper.onCountEvent(context, "main_image_location_click_event", " main_culture_channel", "index$index")
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", map["title"])
            intent.putExtra("URL", map["jumpUrl"])
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        // The profile is refreshed only when signed in and when BasePageFragment reports the page
        // as user-visible.
        if (MyApplication.userInfoPrefs.getString("token", "") != "") {
            if (isUserVisible) {
                fetchUserProfile()
            }
        }
    }

    override fun onDestroyView() {
        // Removed before super so viewFragment still refers to the view being torn down; the
        // listener holds both viewFragment and the activity.
        removeScrollListener()
        super.onDestroyView()
    }

    private fun fetchUserProfile() {
        val cacheManager = MyApplication.cacheManager
        // ResponseChecker.ucityParams builds the request for the profile endpoint, and
        // checkResponse decides whether the reply is usable before anything is stored.
        val params = ResponseChecker.ucityParams("https://qruserapi.transit.example/ucity/user/person/profile")

        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                Log.e("onSuccess", params.uri + "  " + result)
                val ok = ResponseChecker.checkResponse(result, context)
                if (ok) {
                    try {
                        val jsonObject = JSONObject(result)
                        val obj = jsonObject.getJSONObject("Data")
                        cacheManager.put("user_info_data", obj)
                        // Each write commits synchronously and separately; a missing "BindCard" or
                        // "Extension" key throws and stops the rest, so BindCard can be saved
                        // without Extension while the cache already holds the new Data.
                        MyApplication.prefsEditor.putBoolean("BindCard", obj.getBoolean("BindCard")).commit()
                        MyApplication.prefsEditor.putInt("Extension", obj.getInt("Extension")).commit()
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                }

            }

            // Errors and cancellations are ignored; the previously stored profile stays in place.
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
            }

            override fun onCancelled(cex: Callback.CancelledException) {

            }

            override fun onFinished() {

            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reports a page start or page end depending on visibility at attach time, using the
        // canonical class name as the page name.
        if (isUserVisible) {
            JAnalyticsInterface.onPageStart(context, javaClass.canonicalName)
        } else {
            JAnalyticsInterface.onPageEnd(context, javaClass.canonicalName)
        }
    }

    /**
     * getItem and getCount both read list, so it must be assigned before any pager queries this
     * adapter, or lateinit throws; each position gets a new LifeTopImageFragment built from its
     * map.
     */
    inner class LifeTopImageAdapter protected constructor() : FragmentStatePagerAdapter(null) {

        private lateinit var list: ArrayList<HashMap<String, Any>>

        override fun getItem(position: Int): Fragment {
            return LifeTopImageFragment.newInstance(list[position])
        }

        override fun getCount(): Int {
            return list.size
        }
    }

    internal class BannerImageLoader : ImageLoader() {
        /**
         * Banner passes each entry given to setImages; here those are bannerList maps, whose
         * "ImageUrl" is loaded and stretched by FIT_XY to fill the frame.
         */
        override fun displayImage(context: Context, path: Any, imageView: ImageView) {
            MyApplication.cardHelper.loadImage(imageView, (path as HashMap<String, String>)["ImageUrl"])
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    /**
     * Shows one image per item; the inflated layout's root must be a ResizableImageView or the
     * cast in onCreateViewHolder fails.
     */
    class RecommendedNewsListAdapter constructor(private val items: List<Any>)
        : RecyclerView.Adapter<RecommendedNewsListAdapter.ViewHolder>() {
        private lateinit var context: Context


        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): ViewHolder {
            // Captured from the parent so the click handlers set in onBindViewHolder can start
            // activities; RecyclerView creates a holder before binding it, so it is set by then.
            this.context = parent.context
            val imageView = LayoutInflater.from(context).inflate(
                    R.layout.recommendednewsimageview, parent, false) as ResizableImageView

            return RecommendedNewsListAdapter.ViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position] as HashMap<String, String>

            MyApplication.cardHelper.loadImage(holder.imageView, item["ImageUrl"])
            // The listener is replaced on every bind, so a recycled view opens its current item;
            // position is captured at bind time for the analytics index. The title is fixed and
            // jumpUrl is passed without a check.
            holder.imageView.setOnClickListener {
                AnalyticsHelper.onCountEvent(
                        context,
                        "main_image_location_click_event", " main_news_channel",
                        "index" + position.toString()
                )
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("title", "资讯详情")
                intent.putExtra("URL", item["jumpUrl"])
                context.startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class ViewHolder(val imageView: ResizableImageView) :
                RecyclerView.ViewHolder(imageView)
    }
}
