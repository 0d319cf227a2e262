/*
 * Shows the ride QR code for the chosen metro organisation and walks the user through the account
 * steps needed before a code can be issued. onResume fetches an access token through initAuthSdk
 * if none is stored. loadUserInfo then either registers the user (checkRegistration, openAccount,
 * PollTimer) or reads the bound payment method (fetchPayList), and the 10008 branch of
 * MessageHandler calls startQrCode, whose listener posts the bitmap back as 10004. Worker threads
 * and SDK callbacks hand view work back by posting Messages keyed by arg1 or by using
 * runOnUiThread. orgId, userId and the payment fields are shared state that handler branches
 * overwrite, and the city dialog swaps this fragment for another one through MainActivity.
 */
package com.pelvovo.smartmetro.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvovo.smartmetro.Adapter.ChooseMetroAdapter
import com.pelvovo.smartmetro.Util.AnalyticsHelper
import com.pelvovo.smartmetro.Util.CityRegistry
import com.pelvovo.smartmetro.Util.DialogUtil
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.activity.MainActivity
import com.pelvovo.smartmetro.activity.PaymentManagementActivity
import com.pelvovo.smartmetro.activity.RecordStatusActivity
import com.pelvovo.smartmetro.activity.WebViewActivity
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.config.AppConfig
import com.pelvovo.smartmetro.customview.BasePageFragment
import com.pelvovo.smartmetro.customview.CustomTextView
import com.pelvovo.smartmetro.common.ChannelType
import com.pelvovo.smartmetro.Util.NetworkUtil
import com.pelvovo.smartmetro.http.HttpRequest
import com.ucitychina.iafc.intercon.Comm
import com.ucitychina.iafc.intercon.QRCode
import com.ucitychina.iafc.intercon.SignPay
import com.ucitychina.iafc.intercon.User
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Per-instance state is set from the arguments in onCreate and later overwritten by MessageHandler
 * once the server reports the payment binding. Posted tasks and the poll timer read the same
 * fields, so changing those fields also changes what pending refreshes do.
 */
class InterflowFragment : BasePageFragment() {
    companion object {
        /**
         * Packs the three values into the arguments Bundle that onCreate reads back. The key names
         * cross over: the org name goes under "paramOrgId" and the org ID under "paramOrgName".
         * onCreate reads them with the same pairing, so each value lands in the right field, and
         * both sides must be changed together.
         */
        @JvmStatic
        fun newInstance(orgName: String, orgID: String, targetUserID: String) =
            InterflowFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString("paramOrgId", orgName)
                        putString("paramOrgName", orgID)
                        putString("paramUserID", targetUserID)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the three fields keep their empty defaults. loadUserInfo then does
        // nothing, and the history and bank-card rows ignore taps.
        arguments?.let {
            this.orgName = it.getString("paramOrgId")
            this.orgId = it.getString("paramOrgName")
            this.userId = it.getString("paramUserID")
        }
    }

    /**
     * Starts the two decorative animations on the top corner images. Both share one
     * LinearInterpolator, so they advance at a constant rate.
     */
    override fun loadData() {
        val mInterpolator = LinearInterpolator()//线性差值器
        val animation =
            AnimationUtils.loadAnimation(getContext(), R.anim.animation01)
        animation.interpolator = mInterpolator
        rootView.findViewById<ImageView>(R.id.animation_top_left).startAnimation(animation)
        val ab =
            AnimationUtils.loadAnimation(getContext(), R.anim.animation02)
        ab.interpolator = mInterpolator
        rootView.findViewById<ImageView>(R.id.animation_top_right).startAnimation(ab)
    }

    /**
     * Set in onCreateView. Every view lookup, including those in the handler branches, depends on
     * it, so nothing that touches views may run before the view is created.
     */
    private lateinit var rootView: View
    private var orgName = ""
    private var orgId = ""
    private var userId = ""
    /**
     * Filled by the 10008/10009 branches from fetchPayList's result. querySignStatus sends it back
     * to the server, and the 10004 branch picks the payment label from it.
     */
    private var payChannel = ""             //支付渠道
    private var payType = ""             //支付方式
    private var cardType = ""             //证件类型

    /**
     * Set when the user cancels the Bluetooth enable prompt; while it is true, SDK error 10013
     * does not reopen that prompt. Cleared when the user later accepts.
     */
    private var bluetoothDenied = false
    /**
     * Built once in onCreateView and reused for SDK errors 8000, 8001 and 80001.
     */
    private lateinit var errorDialog: AlertDialog
    private var bluetoothDialog: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * One timer instance is reused for every registration poll; start() restarts the same 5 s
     * countdown.
     */
    private val pollTimer = PollTimer()
    /**
     * Registration transaction hash from startUserReg. A PollTimer tick does nothing while it is
     * empty.
     */
    private var txHash = ""

    /**
     * Mirrors setUserVisibleHint. updateNfcState only acts while this is true.
     */
    private var visibleToUser = false
    /**
     * Keeps at most one queryRegInfo call in flight. A tick sets it before starting its thread,
     * and the UI thread clears it when the call ends.
     */
    private var isRequesting = false
    private val bluetoothRequestCode = 1
    /**
     * Set just before PaymentManagementActivity is opened. The next onResume, which comes after
     * the result is delivered, then skips reloading, so it does not start a load on top of
     * whatever onActivityResult began.
     */
    private var skipResume = false
    /**
     * Decides what result 10000 for request 20000 does. When true, querySignStatus re-reads the
     * signing state; when false, the code is regenerated directly. querySignStatus clears it.
     */
    private var needsSignQuery = false
    private var qrShown = false
    /**
     * Makes the shanghai_metro init in onResume run once. Cleared after Bluetooth is enabled and
     * when the NFC settings button is tapped, so the following onResume runs the init again.
     */
    private var initRequested = false
    private var permissionDenied = false
    private val permissionRequestCode = 0
    /**
     * True for QR_MR_SEC seconds after a code is drawn; taps on the QR image during that window do
     * not request a new code.
     */
    private var busy = false
    /**
     * Holds QR_MR_SEC, in seconds, from the last cardConfig; 3 until the first code arrives.
     */
    private var qrRefreshInterval: Long = 3

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. It runs the
     * auto-refresh and busy-reset tasks.
     */
    private val qrRefreshHandler: Handler = Handler()
    /**
     * Auto-refresh task posted after each drawn code. The context check skips it once the fragment
     * is detached.
     */
    private val qrRefreshTask = Runnable {
        if (context != null) {
            startQrCode(orgId)
        }
    }
    /**
     * Ends the busy window; it is posted QR_MR_SEC seconds after a code is shown.
     */
    private val resetBrightnessTask = Runnable { busy = false }
    /**
     * Restores the entry tip. It is posted 3 s after the thank-you state, so the next ride starts
     * with the entry text.
     */
    private val shanghaiEntryTipTask = Runnable {
        rootView.findViewById<TextView>(R.id.tiv_title).text = "二维码对准闸机扫描口刷码进站"
    }
    /**
     * Target of every Message posted from worker threads and QR listeners; arg1 picks the branch.
     */
    private val handler: Handler = MessageHandler()

    /**
     * Latest SDK QR object, replaced on each startQrCode. The pause, destroy and Bluetooth paths
     * stop or destroy whichever instance is current.
     */
    private var qrCode: QRCode? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_interflow, container, false)
        // The city labels use the first two characters of orgName, so "温州地铁" gives "温州市" and
        // "温州乘车码". A non-empty orgName must therefore have at least two characters.
        if (!TextUtils.isEmpty(orgName)) {
            val mCityGroup = rootView.findViewById<TextView>(R.id.tv_city)
            val mCitySelectGroup =
                rootView.findViewById<TextView>(R.id.tv_city_select)
            val strings = orgName.substring(0, 2)
            mCityGroup.text = strings + "市"
            mCitySelectGroup.text = "$strings" + "乘车码"
        }
        //扫码乘车历史
        rootView.findViewById<LinearLayout>(R.id.tiv_qr_car_history)
            .setOnClickListener {
                // Both IDs travel to the record screen in the "inter" bundle. While either is
                // still empty, for example before registration fills userId, the tap is ignored.
                if (!TextUtils.isEmpty(orgId) && !TextUtils.isEmpty(userId)) {
                    AnalyticsHelper.onCountEvent(
                        getContext(),
                        "qrcode_shortcut_click_event",
                        "hz_qrcode_shortcut_channel",
                        "index0"
                    )
                    val recordStatusIntent = Intent(getContext(), RecordStatusActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("orgId", orgId)
                    bundle.putString("targetUserID", userId)
                    recordStatusIntent.putExtra("inter", bundle)
                    startActivity(recordStatusIntent)
                }
            }
        //使用说明
        rootView.findViewById<LinearLayout>(R.id.tiv_qr_operation_description)
            .setOnClickListener {
                AnalyticsHelper.onCountEvent(
                    getContext(),
                    "qrcode_shortcut_click_event",
                    "hz_qrcode_shortcut_channel",
                    "index1"
                )
                // Opens the usage instructions page in WebViewActivity, with a fixed URL and title
                // passed as extras.
                val qrIntent = Intent(getContext(), WebViewActivity::class.java)
                qrIntent.putExtra("URL", "https://info.transit.example/static/InstructionsList.html")
                    .putExtra("title", "使用说明")
                startActivity(qrIntent)
            }
        //更换银行卡
        rootView.findViewById<View>(R.id.ll_select_bank)
            .setOnClickListener {
                // Flags a sign-status query to run when PaymentManagementActivity returns result
                // 10000. It also sets skipResume, so the onResume that follows does not start a
                // second load.
                if (!TextUtils.isEmpty(orgId) && !TextUtils.isEmpty(userId)) {
                    needsSignQuery = true
                    val intent =
                        Intent(getContext(), PaymentManagementActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("orgId", orgId)
                    bundle.putString("targetUserID", userId)
                    intent.putExtra("inter", bundle)
                    skipResume = true
                    startActivityForResult(intent, 20000)
                }
            }
        //城市选择
        rootView.findViewById<TextView>(R.id.tv_city)
            .setOnClickListener {
                // Without an app token the tap does nothing. With a cached city list the dialog
                // opens at once. Otherwise the list is fetched first, through initAuthSdk when no
                // access token is stored (which then calls loadOrgList); the dialog does not open
                // by itself afterwards, and a second tap opens it once the list is filled.
                if (TextUtils.isEmpty(MyApplication.token)) {
                    return@setOnClickListener
                }
                if (CityRegistry.cities.size != 0) {
                    showCityDialog()
                } else {
                    if (TextUtils.isEmpty(MyApplication.sp.getString("accessToken", ""))) {
                        initAuthSdk()
                    } else {
                        loadOrgList()
                    }
                }
            }
        // Shared by SDK error 10009 and the Bluetooth-cancel result, both of which show it; SDK
        // states 20006 and 20007 dismiss it.
        bluetoothDialog = AlertDialog.Builder(getContext()).create()
        bluetoothDialog?.setMessage("必须开启蓝牙才能正常使用扫码乘车功能")
        // 带有进度的Dialog
        progressDialog = ProgressDialog(getContext())
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog?.setCancelable(true)
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.setMessage("Loading...")
        // The retry button runs loadUserInfo off the UI thread; the negative button only dismisses
        // the dialog.
        errorDialog = AlertDialog.Builder(
            getContext()
        )
            .setCancelable(false)
            .setNegativeButton("返回", InterflowDismissListener)
            .setPositiveButton("重试") { _, _ ->
                Thread { loadUserInfo() }.start()
            }
            .create()
        // Taps refresh the code on demand, except for shanghai_metro, whose code is driven by
        // startQRCode. During the busy window a tap runs RefreshTooFrequentTask instead of
        // requesting a code.
        rootView.findViewById<ImageView>(R.id.iv_qr_code)
            .setOnClickListener {
                if (orgId == "shanghai_metro") {
                    return@setOnClickListener
                } else {
                    if (busy) {
                        activity?.runOnUiThread(RefreshTooFrequentTask)
                    } else {
                        startQrCode(orgId)
                    }
                }
            }
        return rootView
    }

    object RefreshTooFrequentTask : Runnable {
        override fun run() {
        }
    }

    /**
     * 获取城市权限
     */
    private fun loadOrgList() {
        // Fetches the org list on a worker thread and parses it on the UI thread. Any result other
        // than HTTP 200 with code 1000 leaves CityRegistry.cities as it was.
        Thread(Runnable {
            val map = User.getOrgList(getActivity())
            if (map.httpResponseCode == 200 && map.code == 1000) {
                activity?.runOnUiThread {
                    parseOrgJson(map.data)
                }
            }
        }).start()
    }

    /**
     * Builds the city list. "ningbo_metro" is inserted at index 0, other server entries keep their
     * order with a true flag and the default icon, and two fixed entries are appended. For
     * example, server order [A, ningbo_metro, B] gives [ningbo_metro, A, B, 温州地铁, 合肥地铁]. A missing
     * field in any entry throws JSONException and drops the whole parse.
     */
    private fun parseOrgJson(orgStr: String?) {
        if (TextUtils.isEmpty(orgStr)) {
            return
        }
        try {
            val orgOutData = ArrayList<HashMap<String, Any?>>()
            val orgJson = JSONObject(orgStr)
            val orgList = orgJson.getJSONArray("orgList")
            val len = orgList.length()
            for (i in 0 until len) {
                val jsonObject = orgList.getJSONObject(i)
                val orgName = jsonObject.getString("orgName")
                val orgId = jsonObject.getString("orgID")
                val userId = jsonObject.getString("targetUserID")
                val logo = jsonObject.getString("logo")
                when (orgId) {
                    "ningbo_metro" -> orgOutData.add(
                        0, CityRegistry.Myconfig(
                            orgName, 0, orgId, userId, true, R.mipmap.ic_pelvovo, logo
                        )
                    )
                    else -> orgOutData.add(
                        CityRegistry.Myconfig(
                            orgName, 0, orgId, userId, true, R.mipmap.ic_pelvovo, logo
                        )
                    )
                }
            }
            // Both fixed entries are added on every successful parse, after all server entries,
            // with an empty user ID, a false flag and their own icons.
            orgOutData.add(
                CityRegistry.Myconfig(
                    "温州地铁", 0, "wenzhou_metro", "", false, R.mipmap.ic_wz_metro, ""
                )
            )
            orgOutData.add(
                CityRegistry.Myconfig(
                    "合肥地铁", 0, "hefei_metro", "", false, R.mipmap.ic_hf_metro, ""
                )
            )
            // CityRegistry.cities is replaced only after a full parse, so a parse error keeps the
            // old list.
            CityRegistry.cities = orgOutData
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Kept so showCityDialog can refuse to open a second copy while one is showing. Readable from
     * outside, but set only inside this class.
     */
    var cityDialog: android.support.v7.app.AlertDialog? = null
        private set

    /**
     * Opens the city picker unless it is already showing. A fresh dialog and adapter are built on
     * each call, and the list is sized through DialogUtil.resizeDialog.
     */
    private fun showCityDialog() {
        if (cityDialog != null) {
            if (cityDialog!!.isShowing()) {
                return
            }
        }
        val builder = android.support.v7.app.AlertDialog.Builder(getContext()!!, R.style.Dialog)
        val context = getContext()
        val mData = CityRegistry.getList(orgId)
        val cityAdapter = ChooseMetroAdapter(context, mData)
        val layout = LayoutInflater.from(getContext()).inflate(R.layout.alertdialog_city, null)
        builder.setCancelable(false)
        // The custom layout is set on the window after show(), so it replaces the dialog's default
        // content rather than being replaced when the dialog builds its views on first show.
        cityDialog = builder.create()
        cityDialog!!.show()
        cityDialog!!.getWindow()!!.setContentView(layout)
        cityDialog!!.getWindow()!!.setGravity(Gravity.CENTER)
        val mListView = layout.findViewById<ListView>(R.id.lv_city)
        val mBtnDismiss = layout.findViewById<TextView>(R.id.btn_dismiss)
        mListView.adapter = cityAdapter
        DialogUtil.resizeDialog(
            activity, cityDialog, mListView
        )
        // position indexes CityRegistry.cities directly, so the adapter rows built from
        // getList(orgId) must line up one-for-one with that list.
        mListView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val Guid = MyApplication.sp.getString("Guid", "")
                // Values are read from CityRegistry.cities by position and converted with
                // String.valueOf, so a missing key becomes the text "null" rather than throwing.
                val cityName =
                    java.lang.String.valueOf(
                        CityRegistry.cities[position]["title"]
                    )
                val orgId =
                    java.lang.String.valueOf(
                        CityRegistry.cities[position]["orgId"]
                    )
                val userId =
                    java.lang.String.valueOf(
                        CityRegistry.cities[position]["userId"]
                    )
                // Choosing the current default city only closes the dialog. Each branch that
                // switches city first commits the new default to preferences, then asks
                // MainActivity to replace this fragment with the page type for that city.
                if (MyApplication.sp.getString("metro_area_defaults", "") != orgId) {
                    when (orgId) {
                        "ningbo_metro" -> {
                            //宁波
                            //修改默认地区
                            MyApplication.editor
                                .putString("metro_area_defaults", orgId).commit() //记录城市切换为宁波
                            (getActivity() as MainActivity).replaceQrFragment(
                                QrCodePayFragment.newInstance(cityName, orgId, userId)
                            )
                        }
                        "wenzhou_metro" -> {
                            // Wenzhou needs a stored relation ID keyed by the Guid. Without one,
                            // the user is sent to authorisation with request code 16335; that
                            // request is started from the activity, so the result goes there, and
                            // the default city stays unchanged.
                            if (!TextUtils.isEmpty(Guid) && !TextUtils.isEmpty(
                                    MyApplication.sp.getString(
                                        "WZ_RelationId$Guid", null
                                    )
                                )
                            ) {
                                //修改默认地区
                                MyApplication.editor
                                    .putString("metro_area_defaults", orgId).commit()
                                (getActivity() as MainActivity).replaceQrFragment(
                                    WenZhouQrCodePayFragment.newInstance(cityName, orgId, userId)
                                )
                            } else {
                                //去绑定
                                getActivity()?.startActivityForResult(
                                    MineFragment.createEmpowerIntent(
                                        getContext(),
                                        ChannelType.温州地铁
                                    ),
                                    16335
                                )
                            }
                        }
                        "hefei_metro" -> {
                            //合肥
                            //修改默认地区
                            MyApplication.editor
                                .putString("metro_area_defaults", orgId).commit()
                            (getActivity() as MainActivity).replaceQrFragment(
                                HeFeiQrCodePayFragment.newInstance(cityName, orgId, userId)
                            )
                        }
                        else -> {
                            // Other cities with no user ID first check for an announcement. An
                            // empty one switches at once; a non-empty one opens the terms screen
                            // (request 17335, via the activity) and leaves the default unchanged.
                            // A failed request or bad JSON leaves everything as it was.
                            if (TextUtils.isEmpty(userId)) {
                                Thread {
                                    val result = User.getOrgAnnouncement(getActivity(), orgId)
                                    activity?.runOnUiThread {
                                        if (result
                                                .httpResponseCode == 200 && result.code == 1000
                                        ) {
                                            try {
                                                val resultJson = JSONObject(result.data)
                                                val announcement =
                                                    resultJson.getString("announcement")
                                                if (TextUtils.isEmpty(announcement)) {
                                                    //修改默认地区
                                                    MyApplication.editor
                                                        .putString("metro_area_defaults", orgId)
                                                        .commit()
                                                    (getActivity() as MainActivity).replaceQrFragment(
                                                        newInstance(cityName, orgId, userId)
                                                    )
                                                } else {
                                                    activity!!.startActivityForResult(
                                                        QrCodePayFragment.buildTermsIntent(
                                                            getActivity(),
                                                            orgId,
                                                            userId,
                                                            cityName,
                                                            announcement
                                                        ),
                                                        17335
                                                    )
                                                }
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }.start()
                            } else {
                                //修改默认地区
                                MyApplication.editor
                                    .putString("metro_area_defaults", orgId).commit()
                                (getActivity() as MainActivity).replaceQrFragment(
                                    newInstance(cityName, orgId, userId)
                                )
                            }
                        }
                    }
                }
                // Runs as soon as the branch starts. On the announcement path the dialog is
                // already closed when the worker thread's result arrives.
                cityDialog!!.dismiss()
            }
        mBtnDismiss.setOnClickListener(View.OnClickListener { cityDialog!!.dismiss() })
    }


    /**
     * Checks NFC first, then starts loading in a way that depends on the org. For shanghai_metro
     * it asks for storage permission and, once granted, runs the init only once per initRequested
     * cycle and only when NFC is missing or off. For other orgs it fetches a token when none is
     * stored, skips one resume after PaymentManagementActivity was launched, and otherwise loads
     * user info unless NFC is on. Android delivers onActivityResult before onResume, which lets
     * skipResume leave the work to that result.
     */
    override fun onResume() {
        super.onResume()
        updateNfcState()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(getContext())
        if (orgId == "shanghai_metro") {
            //申请存储权限
            val storePermission =
                ActivityCompat.checkSelfPermission(
                    getContext()!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            if (storePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    getActivity()!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionRequestCode
                )
            } else if (nfcAdapter != null) {
                // With NFC on nothing loads here; updateNfcState may already have asked the user
                // to turn it off. The settings button clears initRequested, so returning to this
                // screen tries again.
                if (!initRequested && !nfcAdapter.isEnabled()) {
                    initRequested = true
                    if (TextUtils.isEmpty(MyApplication.sp.getString("accessToken", ""))) {
                        initAuthSdk()
                    } else {
                        loadUserInfo()
                    }
                }
            } else if (!initRequested) {
                initRequested = true
                if (TextUtils.isEmpty(MyApplication.sp.getString("accessToken", ""))) {
                    initAuthSdk()
                } else {
                    loadUserInfo()
                }
            }
        } else {
            //初始化token
            if (TextUtils.isEmpty(MyApplication.sp.getString("accessToken", ""))) {
                initAuthSdk()
            } else {
                if (skipResume) {
                    skipResume = false
                } else {
                    // With NFC on, loading is held back. Any later resume after NFC is turned off
                    // loads again, since this path does not use initRequested.
                    if (nfcAdapter != null) {
                        if (!nfcAdapter.isEnabled()) {
                            loadUserInfo()
                        }
                    } else {
                        loadUserInfo()
                    }
                }
            }
        }
    }

    /**
     * Clears needsSignQuery, then on a worker thread asks whether the payment contract went
     * through, using the stored channel and type. On success it reads the pay list on the same
     * thread, which posts 10008 or 10009. On failure it posts 10009 directly with an empty card
     * type, which shows the authorise prompt again.
     */
    private fun querySignStatus() {
        needsSignQuery = false
        Thread(Runnable {
            val result = SignPay.queryPayContactSuccess(
                getActivity(), payChannel, payType, "",
                orgId, userId, ""
            )
            if (result.httpResponseCode == 200 && result.code == 1000) {
                fetchPayList(orgId, userId)
            } else {
                val message_d = Message()
                val bundle_d = Bundle()
                bundle_d.putString("targetOrgID", orgId)
                bundle_d.putString("targetUserID", userId)
                bundle_d.putString("payChannel", payChannel)
                bundle_d.putString("payType", payType)
                bundle_d.putString("cardType", "")
                message_d.data = bundle_d
                message_d.arg1 = 10009 //未签约
                handler.sendMessage(message_d)
            }
        }).start()
    }

    /**
     * Entry point once a token exists. An empty orgId does nothing. An empty userId means the user
     * is not registered for this org yet, so checkRegistration runs; otherwise the bound payment
     * method is read on a worker thread. Both paths end in a MessageHandler branch.
     */
    private fun loadUserInfo() {
        if (!TextUtils.isEmpty(orgId)) {
            if (TextUtils.isEmpty(userId)) {
                checkRegistration(orgId)
            } else {
                Thread(Runnable {
                    //查询签约信息
                    fetchPayList(orgId, userId)
                }).start()
            }
        }
    }


    /**
     * Called from the 10009 branch on the handler's thread. Hides the QR area and shows the
     * authorise panel. Its button does what the bank-card row does: flag a sign query, set
     * skipResume and open PaymentManagementActivity with request 20000. Calling this again only
     * rebinds the same listener.
     */
    private fun showNoBankCard() {
        rootView.findViewById<TextView>(R.id.tv_no_bank_card)
            .setText("您尚未授权使用杭州乘车码，请前往支付宝授权")
        rootView.findViewById<Button>(R.id.btn_binding).setText("立即授权")
        rootView.findViewById<Button>(R.id.btn_binding)
            .setOnClickListener {
                needsSignQuery = true
                val intent =
                    Intent(getContext(), PaymentManagementActivity::class.java)
                val bundle = Bundle()
                bundle.putString("orgId", orgId)
                bundle.putString("targetUserID", userId)
                intent.putExtra("inter", bundle)
                skipResume = true
                startActivityForResult(intent, 20000)
            }
        rootView.findViewById<LinearLayout>(R.id.ll_qr_tiv3)
            .setVisibility(View.GONE)
        rootView.findViewById<LinearLayout>(R.id.layout_no_bank_card)
            .setVisibility(View.VISIBLE)
        rootView.findViewById<RelativeLayout>(R.id.rl_qr_code)
            .setVisibility(View.INVISIBLE)
    }

    /**
     * 获取token
     */
    private fun initAuthSdk() {
        //获取着服务端用户信息
        HttpRequest(context)
            .setUrl("https://api.transit.example/itps/tp/identity/100/info")
            .addToken()
            .postAsync(object : HttpRequest.RequestCallback {
                // Reads the UID from the server response and initialises the SDK with it on the
                // callback's thread. The returned access token is stored on the UI thread with
                // commit(), so it is written before loadOrgList runs. A response without UID, or
                // init data without accessToken, is logged and ends the chain with no token
                // stored, so later token checks call this again.
                override fun onSuccess(obj: Any) {
                    val resultJson = obj as JSONObject
                    try {
                        val uid = resultJson.getString("UID")
                        val initMap = Comm.initSDK(
                            getContext(), "YOUR_APP_ID", uid, AppConfig.PRODUCE_CODE
                        )
                        activity?.runOnUiThread {
                            val initData = initMap.data
                            if (!TextUtils.isEmpty(initData)) {
                                try {
                                    val tokenJson = JSONObject(initData)
                                    val accessToken = tokenJson.getString("accessToken")
                                    //存储token
                                    MyApplication.editor
                                        .putString("accessToken", accessToken).commit()
                                    //获取城市权限
                                    loadOrgList()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(i: Int, errMsg: String) {
                }
            })
    }

    /**
     * Maps SDK error codes from the QR listener to UI reactions; unknown codes fall through to a
     * toast with the SDK message. Codes 8000, 8001 and 80001 hide the code and reuse errorDialog,
     * while the Bluetooth, device and time codes build a dialog on the spot.
     */
    private fun dispatchError(code: String, message: String) {
        when (code) {
            "80001" -> {
                rootView.findViewById<ImageView>(R.id.iv_qr_code)
                    .visibility = View.INVISIBLE
                rootView.findViewById<LinearLayout>(R.id.ll_qr_tiv3)
                    .visibility = View.GONE
                errorDialog.setMessage(message)
                if (!errorDialog.isShowing) {
                    errorDialog.show()
                }
            }
            "8000" -> {
                rootView.findViewById<ImageView>(R.id.iv_qr_code)
                    .visibility = View.INVISIBLE
                rootView.findViewById<LinearLayout>(R.id.ll_qr_tiv3)
                    .visibility = View.GONE
                if (!errorDialog.isShowing) {
                    errorDialog.setMessage(message)
                    errorDialog.show()
                }
            }
            "8001" -> {
                rootView.findViewById<ImageView>(R.id.iv_qr_code)
                    .visibility = View.INVISIBLE
                rootView.findViewById<LinearLayout>(R.id.ll_qr_tiv3)
                    .visibility = View.GONE
                if (!errorDialog.isShowing) {
                    errorDialog.setMessage(message)
                    errorDialog.show()
                }
            }
            "10005", "10007" -> {
                val builder = AlertDialog.Builder(getContext())
                builder.setMessage("蓝牙好像没有反应哦，请您关闭再打开蓝牙试试吧!").show()
            }
            "10008" -> {
                val builder = AlertDialog.Builder(getContext())
                builder.setMessage("蓝牙打开失败，请重启蓝牙再试").show()
            }
            "10009" -> {
                if (!bluetoothDialog!!.isShowing) {
                    bluetoothDialog!!.show()
                }
            }

            /**
             * Android 5.0以下系统版本
             */
            "10011" -> {
                val builder = AlertDialog.Builder(getContext())
                builder.setMessage("Android5.0以下版本无法体验乘车功能\n请您升级系统版本后再试。")
                    .show()
            }
            "10012", "10014", "10015" -> {
                val builder = AlertDialog.Builder(getContext())
                builder.setMessage("非常抱歉，您的设备暂时不支持乘车功能，敬请关注!").show()
            }

            /**
             * 请求开启蓝牙
             */
            "10013" -> {
                // Skipped once the user has cancelled the enable prompt, so the system dialog is
                // not reopened on every such error. The user's answer arrives in onActivityResult
                // under bluetoothRequestCode.
                if (!bluetoothDenied) {
                    startActivityForResult(
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        bluetoothRequestCode
                    )
                    bluetoothDenied = false
                }
            }
            "10016" -> {
                // Re-runs the NFC check, which may prompt the user to switch NFC off.
                updateNfcState()
            }

            /**
             * 二维码生成失败
             */
            "10017" -> {
                val builder = AlertDialog.Builder(getContext())
                builder.setMessage("二维码生成失败").show()
            }

            /**
             * 用户手机时间错误
             */
            "10018" -> {
                // The positive button opens the system date settings so the clock can be
                // corrected.
                val builder = AlertDialog.Builder(getContext())
                builder.setMessage("您的手机时间好像不太对哦，请校准手机时间后再试")
                    .setPositiveButton("确定") { _, _ ->
                        startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
                    }
                    .show()
            }
            else -> MyApplication.showToast(message)
        }
    }

    /**
     * Two request codes matter. After Bluetooth is enabled, the current QR object is stopped and
     * destroyed, initRequested is cleared and onResume is called directly, so the shanghai_metro
     * init can run again. A cancel marks Bluetooth as denied and shows the Bluetooth dialog.
     * Result 10000 for request 20000 either re-checks the sign status or redraws the code,
     * depending on needsSignQuery; other results for 20000 do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == bluetoothRequestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    bluetoothDenied = false
                    qrCode?.stopQRCode()
                    qrCode?.destroyQRCode()
                    initRequested = false
                    onResume()
                }
                Activity.RESULT_CANCELED -> {
                    bluetoothDenied = true
                    if (!bluetoothDialog!!.isShowing) {
                        bluetoothDialog!!.show()
                    }
                }
            }
        } else if (requestCode == 20000) {
            if (resultCode == 10000) {
                if (needsSignQuery) {
                    querySignStatus()
                } else {
                    startQrCode(orgId)
                }
            }
        }
    }

    object InterflowDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * 注册用户重试轮训
     */
    inner class PollTimer : CountDownTimer(5000, 500) {
        /**
         * Ticks every 500 ms for 5 s, about ten attempts. Each tick starts a queryRegInfo only if
         * a txHash exists and no query is in flight. A user ID in the reply means registration
         * finished: the pay list is read on this worker thread, then the mapping is saved and the
         * timer cancelled on the UI thread. Code 1104 cancels the timer and reports failure with
         * 1104; any other outcome just frees the next tick.
         */
        override fun onTick(millisUntilFinished: Long) {
            if (!TextUtils.isEmpty(txHash) && !isRequesting) {
                isRequesting = true
                Thread {
                    val result =
                        User.queryRegInfo(activity, txHash, orgId)
                    if (result.httpResponseCode == 200 && result.code == 1000) {
                        // The org ID from the server shadows the field here, so the pay list and
                        // CityRegistry use the server's value.
                        val json = JSONObject(result.data)
                        val orgId = json.getString("targetOrgID")
                        val userid = json.getString("targetUserID")
                        if (!TextUtils.isEmpty(userid)) {
                            fetchPayList(orgId, userid)
                            //注册成功
                            activity?.runOnUiThread {
                                if (!TextUtils.isEmpty(userid)) {
                                    //存储map
                                    CityRegistry.setMap(orgId, userid)
                                }
                                isRequesting = false
                                // cancel() stops further ticks and keeps onFinish from posting the
                                // timeout failure.
                                this@PollTimer.cancel()
                            }
                        } else {
                            activity?.runOnUiThread {
                                isRequesting = false
                            }
                        }
                    } else if (result.code == 1104) {
                        activity?.runOnUiThread {
                            isRequesting = false
                            this@PollTimer.cancel()
                        }
                        val message = Message()
                        val bundle = Bundle()
                        bundle.putString("targetOrgID", orgId)
                        bundle.putInt(
                            "code",
                            result.code
                        )
                        message.arg1 = 10010
                        message.data = bundle
                        handler.sendMessage(message)
                    } else {
                        activity?.runOnUiThread {
                            isRequesting = false
                        }
                    }
                }.start()
            }
        }

        /**
         * Reached only if no tick cancelled the timer within 5 s. Reports failure with code 0,
         * which shows the signing-failed dialog without refreshing the token.
         */
        override fun onFinish() {
            isRequesting = false
            val message = Message()
            val bundle = Bundle()
            bundle.putString("targetOrgID", orgId)
            bundle.putInt("code", 0)
            message.arg1 = 10010
            message.data = bundle
            handler.sendMessage(message)
        }

    }

    object InterflowDismissCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * On a worker thread, checks registration info for the org. Non-empty data with code 1000
     * moves on to openAccount; anything else posts 10010 with the server code. The 10010 dialog's
     * retry calls back here.
     */
    private fun checkRegistration(orgId: String) {
        Thread {
            try {
                val result = User.getRegInfo(getActivity(), orgId)
                if (result.httpResponseCode == 200 && result.code == 1000 && !TextUtils.isEmpty(result.data)) {
                    openAccount(orgId)
                } else {
                    val message = Message()
                    val bundle = Bundle()
                    bundle.putString("targetOrgID", orgId)
                    bundle.putInt("code", result.code)
                    message.arg1 = 10010
                    message.data = bundle
                    handler.sendMessage(message)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Works in two steps: an HTTP open call with OpenCode set to the org, then a blocking
     * startUserReg inside its success callback. A txHash from that call starts PollTimer, which
     * waits for the registration to appear. A failure at either step posts 10010 with the error or
     * server code.
     */
    private fun openAccount(orgId: String) {
        val request = HttpRequest(getActivity())
        request.setUrl("https://api.transit.example/itps/tp/100/open")
            .addToken()
            .addParam("AppCode", "")
            .addParam("OpenCode", orgId)
            .postAsync(object : HttpRequest.RequestCallback {
            override fun onError(errCode: Int, errMsg: String) {
                val message = Message()
                val bundle = Bundle()
                bundle.putString("targetOrgID", orgId)
                bundle.putInt("code", errCode)
                message.arg1 = 10010
                message.data = bundle
                handler.sendMessage(message)
            }

                override fun onSuccess(obj: Any) {
                    val resultObject = obj as JSONObject
                    try {
                        //开户
                        val result =
                            User.startUserReg(getActivity(), orgId)
                        if (result.httpResponseCode == 200 && result.code == 1000 && !TextUtils.isEmpty(result.data)) {
                            //启动轮训
                            val resultJson = JSONObject(result.data)
                            // txHash is written before start(), so the first tick already has a
                            // value to poll.
                            activity?.runOnUiThread(Runnable {
                                txHash = resultJson.optString("txHash")
                                pollTimer.start()
                            })
                        } else {
                            val message = Message()
                            val bundle = Bundle()
                            bundle.putString("targetOrgID", orgId)
                            bundle.putInt(
                                "code",
                                result.code
                            )
                            message.arg1 = 10010
                            message.data = bundle
                            handler.sendMessage(message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
    }


    /**
     * Blocking, and every caller runs it on a worker thread. Only the first payList entry is used:
     * isBind == 1 posts 10008, which draws the code, and any other value posts 10009, which shows
     * the authorise panel. An empty list posts nothing, so the screen stays as it was. A server
     * error posts 10011 with its code; a JSON error posts 10011 without one, and Bundle.getInt
     * then reads 0 in the handler.
     */
    private fun fetchPayList(orgId: String, userId: String) {
        try {
            val result = SignPay.getPayList(getActivity(), orgId, userId)
            if (result.httpResponseCode == 200 && result.code == 1000) {
                val resultJson = JSONObject(result.data)
                val payList = resultJson.getJSONArray("payList")
                val length = payList.length()
                if (length > 0) {
                    val bankCardInfo = payList.getJSONObject(0)
                    val isBind = bankCardInfo.getInt("isBind")
                    val payChannel = bankCardInfo.getString("payChannel")
                    val payType = bankCardInfo.getString("payType")
                    val message_d = Message()
                    val bundle_d = Bundle()
                    bundle_d.putString("targetOrgID", orgId)
                    bundle_d.putString("targetUserID", userId)
                    bundle_d.putString("payChannel", payChannel)
                    bundle_d.putString("payType", payType)
                    //获取证件类型
                    val extendJson = bankCardInfo.getString("extendJson")
                    var cardType = ""
                    // An empty extendJson gives an empty card type. A non-empty one must contain
                    // cardType, or the whole call falls into the JSON error path.
                    if (!TextUtils.isEmpty(extendJson)) {
                        cardType = JSONObject(extendJson).getString("cardType")
                    }
                    bundle_d.putString("cardType", cardType)
                    message_d.data = bundle_d
                    if (isBind == 1) {
                        message_d.arg1 = 10008 // 已签约
                    } else {
                        message_d.arg1 = 10009 // 未签约
                    }
                    handler.sendMessage(message_d)
                }
            } else {
                //查询payList错误
                val message_d = Message()
                val bundle_d = Bundle()
                bundle_d.putString("targetOrgID", orgId)
                bundle_d.putString("targetUserID", userId)
                bundle_d.putInt(
                    "code",
                    result.code
                )
                message_d.data = bundle_d
                message_d.arg1 = 10011 //失败
                handler.sendMessage(message_d)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            val message_d = Message()
            val bundle_d = Bundle()
            bundle_d.putString("targetOrgID", orgId)
            bundle_d.putString("targetUserID", userId)
            message_d.data = bundle_d
            message_d.arg1 = 10011 //失败
            handler.sendMessage(message_d)
        }
    }

    /**
     * 获取乘车码
     *
     * @param orgId
     */
    private fun startQrCode(orgId: String) {
        // The city picker is disabled while a code is requested. Any listener callback that
        // reaches MessageHandler (10004 to 10007) enables it again.
        rootView.findViewById<TextView>(R.id.tv_city).isEnabled = false
        Thread {
            // Each call builds a new QRCode and stores it in the field, so the lifecycle methods
            // act on the most recent one. Listener callbacks become Messages with arg1 10004
            // (bitmap), 10005 (error), 10006 (state) and 10007 (gate opened).
            qrCode = QRCode()
            qrCode?.setListener(object : QRCode.GetQrCodeListener() {
                override fun onBimap(bitmap: Bitmap, cardConfig: String) {
                    val message = Message()
                    val bundle = Bundle()
                    bundle.putParcelable("data", bitmap)
                    bundle.putString("cardConfig", cardConfig)
                    message.data = bundle
                    message.arg1 = 10004
                    handler.sendMessage(message)
                }

                override fun onError(code: String, message: String) {
                    val msg = Message()
                    val bundle = Bundle()
                    bundle.putString("code", code)
                    bundle.putString("message", message)
                    msg.data = bundle
                    msg.arg1 = 10005
                    handler.sendMessage(msg)
                }

                override fun onStateChange(state: Int) {
                    val msg = Message()
                    val bundle = Bundle()
                    bundle.putInt("state", state)
                    msg.data = bundle
                    msg.arg1 = 10006
                    handler.sendMessage(msg)
                }

                override fun OpenDoorSuccess(
                    StationName: String?, CardType: String?, StationType: Int, StationNo: String?,
                    GateNo: String?, InOrOut: Int, IsBom: Boolean, Time: Date?
                ) {
                    val msg = Message()
                    val bundle = Bundle()
                    bundle.putString("stationName", StationName)
                    bundle.putString("cardType", CardType)
                    bundle.putInt("stationType", StationType)
                    bundle.putString("stationNo", StationNo)
                    bundle.putString("gateNo", GateNo)
                    bundle.putInt("inOrOut", InOrOut)
                    bundle.putBoolean("isBom", IsBom)
                    // Time is unwrapped with !!, so this callback needs a non-null time.
                    bundle.putLong("time", Time!!.time)
                    msg.data = bundle
                    msg.arg1 = 10007
                    handler.sendMessage(msg)
                }
            })
            // The request is made from the worker thread. shanghai_metro also needs
            // startQRCode(true), which is run on the UI thread.
            qrCode?.getQRCode(
                getActivity(), orgId, "100005", "smartmetro://"
            )
            if (orgId == "shanghai_metro") {
                //上海需要调用startQRCode
                activity?.runOnUiThread { qrCode?.startQRCode(true) }
            }
        }.start()
    }

    /**
     * Hiding the page hands brightness back to the system setting. Showing it re-runs the NFC
     * check, which depends on visibleToUser having been set just before.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        if (!isVisibleToUser) {
            setScreenBrightness(-1)
        } else {
            updateNfcState()
        }
    }

    /**
     * 设置屏幕亮度
     */
    fun setScreenBrightness(brightness: Int) {
        // -1 clears the override. Other values are read on a 0–255 scale, and anything at or below
        // 0 is raised to 1: 255 gives 1.0, 128 gives about 0.50, and 0 gives 1/255, about 0.004. A
        // detached fragment changes nothing.
        if (getActivity() != null) {
            val window = getActivity()!!
                .getWindow()
            val lp = window.attributes
            if (brightness == -1) {
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            } else {
                var alpha = brightness
                if (alpha <= 0) {
                    alpha = 1
                }
                lp.screenBrightness = alpha / 255F
            }
            window.attributes = lp
        }
    }

    /**
     * Only the shanghai_metro QR object is destroyed here, matching onPause, which stops it only
     * for that org.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (orgId == "shanghai_metro") {
            qrCode?.destroyQRCode()
        }
    }

    override fun onPause() {
        super.onPause()
        if (orgId == "shanghai_metro") {
            qrCode?.stopQRCode()
        }
    }

    /**
     * Handles the storage request made in onResume. A refusal sets permissionDenied and shows a
     * notice; the next onResume asks again because the permission is still missing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDenied = false
            } else {
                permissionDenied = true
                AlertDialog.Builder(getContext()).setMessage("请允许相关权限，否则无法正常使用本应用！").show()
            }
        }
    }

    /**
     * Does nothing without an app token, without a context, or while the page is hidden. With NFC
     * on and a network available, it shows the shared DialogUtil prompt unless one is already
     * showing; the prompt's button clears initRequested, opens NFC settings and closes the prompt.
     * Otherwise any showing DialogUtil dialog is dismissed.
     */
    private fun updateNfcState() {
        if (TextUtils.isEmpty(MyApplication.token)) {
            return
        }
        if (getContext() != null && visibleToUser) {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(getContext())
            if (nfcAdapter != null && nfcAdapter.isEnabled && NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                if (DialogUtil.dialog != null) {
                    if (DialogUtil.dialog.isShowing()) {
                        return
                    }
                }
                DialogUtil.show(getContext(), "提示", "请关闭NFC,以便正常使用二维码乘车", "去设置",
                    View.OnClickListener {
                        initRequested = false
                        //关闭nfc
                        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                        DialogUtil.dialog.dismiss()
                    })
            } else {
                if (DialogUtil.dialog != null) {
                    if (DialogUtil.dialog.isShowing()) {
                        DialogUtil.dialog.dismiss()
                    }
                }
            }
        }
    }


    fun doNothing() {}

    /**
     * Runs every result posted by worker threads and QR listeners, switching on arg1. 10004–10007
     * come from the QR listener, 10008/10009 from the pay-list and sign checks, 10010 from
     * registration and 10011 from pay-list errors. These values are separate from the SDK error
     * codes that 10005 forwards to dispatchError.
     */
    inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.arg1) {
                //二维码加载完成
                10004 -> {
                    rootView.findViewById<TextView>(R.id.tv_city).isEnabled = true
                    val message = msg.data
                    val bitmap = message.getParcelable<Bitmap>("data")
                    val cardConfig = message.getString(
                        "cardConfig"
                    )
                    val layout_loading = rootView.findViewById<ConstraintLayout>(R.id.layout_loading)
                    // Brightness goes to full (255 gives 1.0) whenever a code is drawn;
                    // setUserVisibleHint restores it when the page is hidden.
                    setScreenBrightness(255) //自动设置亮度
                    if (orgId == "shanghai_metro") {
                        qrShown = true
                        val tips =
                            rootView.findViewById<TextView>(R.id.tiv_title)
                        // For shanghai_metro, cardConfig is a ride state. "0" shows the entry tip,
                        // "1" shows the exit reminder and cancels a pending tip reset, and "2"
                        // shows the thank-you text, then restores the entry tip 3 s later. Other
                        // values leave the text unchanged.
                        when (cardConfig) {
                            "0" -> {
                                tips.text =
                                    "二维码对准闸机扫描口刷码进站"
                            }
                            "1" -> {
                                tips.text = "出站记得再刷我一次"
                                handler.removeCallbacks(shanghaiEntryTipTask)
                            }
                            "2" -> {
                                tips.text = "感谢乘坐上海地铁出行"
                                handler.postDelayed(shanghaiEntryTipTask, 3000)
                            }
                        }
                    } else {
                        // For other orgs, cardConfig is JSON with both timers in seconds. For
                        // example, QR_AR_SEC 60 and QR_MR_SEC 3 post an auto-refresh after 60 000
                        // ms and ignore taps for 3 000 ms. The old callbacks are removed first, so
                        // only one refresh and one reset stay pending.
                        val cardConfigJson = JSONObject(cardConfig!!)
                        //QR_MR_SEC 秒内点击二维码不刷新
                        qrRefreshInterval = cardConfigJson.getLong("QR_MR_SEC")
                        //QR_AR_SEC 秒后自动刷新二维码
                        val refreshInterval =
                            cardConfigJson.getLong("QR_AR_SEC")
                        qrRefreshHandler.removeCallbacks(qrRefreshTask)
                        qrRefreshHandler.postDelayed(qrRefreshTask, refreshInterval * 1000)

                        busy = true
                        qrRefreshHandler.removeCallbacks(resetBrightnessTask)
                        qrRefreshHandler.postDelayed(resetBrightnessTask, qrRefreshInterval * 1000)
                    }
                    layout_loading.visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.layout_no_bank_card)
                        .setVisibility(View.GONE)
                    rootView.findViewById<RelativeLayout>(R.id.rl_qr_code)
                        .setVisibility(View.VISIBLE)
                    val tv_card_info = rootView.findViewById<CustomTextView>(R.id.tv_card_info)
                    // The label and icon follow payChannel. An unrecognised channel leaves the
                    // text and icons as they were.
                    val drawable = when (payChannel) {
                        "ALIPAY" -> {
                            tv_card_info.setText("支付宝免密支付")
                            getActivity()!!.getResources()
                                .getDrawable(R.mipmap.icon_inter_alipay)
                        }
                        "WECHAT" -> {
                            tv_card_info.setText("微信免密支付")
                            getActivity()!!.getResources().getDrawable(R.mipmap.icon_inter_wechat)
                        }
                        "SUNING" -> {
                            tv_card_info.setText("苏宁支付")
                            getActivity()!!.getResources().getDrawable(R.mipmap.icon_inter_suning)
                        }
                        else -> null
                    }
                    if (drawable != null) {
                        tv_card_info.setCompoundDrawablesWithIntrinsicBounds(
                            drawable,
                            null,
                            getActivity()!!.getResources()
                                .getDrawable(R.drawable.ic_chevron_right_qrcode_ticket_station_title),
                            null
                        )
                    }
                    rootView.findViewById<ImageView>(R.id.iv_qr_code)
                        .visibility = View.VISIBLE
                    rootView.findViewById<LinearLayout>(R.id.ll_qr_tiv3)
                        .visibility = View.VISIBLE
                    rootView.findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(bitmap)
                    // The NFC check runs again now that the code is on screen.
                    updateNfcState()
                }
                // Forwards the SDK error code and text to dispatchError after logging them.
                10005 -> {
                    rootView.findViewById<TextView>(R.id.tv_city).isEnabled = true
                    val message_f = msg.data
                    val code = message_f.getString("code")
                    val errMessage = message_f.getString("message")
                    Log.v("INTERCON_onResponse", code + ":" + errMessage)
                    dispatchError(code, errMessage)
                }

                10006 -> {
                    rootView.findViewById<TextView>(R.id.tv_city).isEnabled = true
                    val data_state = msg.data
                    val state = data_state.getInt("state") //乘车状态code
                    // SDK state codes: 20001/20002 show and hide the spinner, 20003/20004 show and
                    // hide the code, 20005 swaps in the scan image, and 20006/20007 close the
                    // Bluetooth dialog. Other states are ignored.
                    when (state) {
                        20001 -> if (!progressDialog!!.isShowing) {
                            progressDialog!!.show()
                        }
                        20002 -> if (progressDialog!!.isShowing) {
                            progressDialog!!.dismiss()
                        }
                        20003 -> rootView.findViewById<ImageView>(R.id.iv_qr_code)
                            .visibility = View.VISIBLE
                        20004 -> rootView.findViewById<ImageView>(R.id.iv_qr_code)
                            .visibility = View.INVISIBLE
                        20005 -> rootView.findViewById<ImageView>(R.id.iv_qr_code)
                            .setImageResource(R.mipmap.scan_ray)
                        20006, 20007 -> if (bluetoothDialog!!.isShowing) {
                            bluetoothDialog!!.dismiss()
                        }
                    }
                }
                10007 -> {
                    rootView.findViewById<TextView>(R.id.tv_city).isEnabled = true
                    val data_station = msg.data
                    val stationName =
                        data_station.getString("stationName") //站点名称
                    val stationType = data_station.getInt("stationType")
                    val stationNo = data_station.getString("stationNo")
                    val gateNo = data_station.getString("gateNo")
                    val inOrOut = data_station.getInt("inOrOut") //进出站
                    val isBom =
                        data_station.getBoolean("isBom") //是否BOM
                    val openGateTime = Date(data_station.getLong("time")) //开门时间
                    // inOrOut 1 counts as entry and every other value as exit; the last argument,
                    // 7 or 8, goes to DialogUtil to match that choice.
                    DialogUtil.showStationDialog(
                        getContext(),
                        stationName,
                        if (inOrOut == 1) "成功进站" else "成功出站",
                        if (inOrOut == 1) 7 else 8
                    )
                }
                10008 -> {
                    //签约成功，刷新页面
                    val dataSuccess = msg.data
                    // The server values replace orgId and userId, so later calls use the IDs from
                    // the pay list; then the code is requested.
                    orgId = dataSuccess.getString("targetOrgID")
                    userId = dataSuccess.getString("targetUserID")
                    payChannel = dataSuccess.getString("payChannel")
                    payType = dataSuccess.getString("payType")
                    cardType = dataSuccess.getString("cardType")
                    startQrCode(orgId)
                }
                10009 -> {
                    val dataUnsign = msg.data
                    // The fields are stored so that the authorise button and a later
                    // querySignStatus send them back unchanged.
                    orgId = dataUnsign.getString("targetOrgID")
                    userId = dataUnsign.getString("targetUserID")
                    payChannel = dataUnsign.getString("payChannel")
                    payType = dataUnsign.getString("payType")
                    cardType = dataUnsign.getString("cardType")
                    showNoBankCard()
                }
                10010 -> {
                    val dataError = msg.data
                    val targetOrgID = dataError.getString("targetOrgID")
                    val failCode = dataError.getInt("code")
                    // Code 1104 refreshes the access token before the dialog appears. The dialog's
                    // retry reruns the whole registration check for the same org.
                    if (failCode == 1104) {
                        initAuthSdk()
                    }
                    val builder_1 = AlertDialog.Builder(getContext())
                    builder_1.setMessage("签约失败").setCancelable(false)
                        .setNegativeButton("取消", InterflowDismissOkListener)
                        .setPositiveButton("立即签约") { _, _ ->
                            checkRegistration(
                                targetOrgID
                            )
                        }.show()
                }
                10011 -> {
                    val dataCheck = msg.data
                    val targetOrgID = dataCheck.getString("targetOrgID")
                    val targetUserID = dataCheck.getString("targetUserID")
                    val failCodeCheck = dataCheck.getInt("code")
                    // Code 1104 refreshes the token here too. The retry rereads the pay list on a
                    // new worker thread, using the IDs carried in the message.
                    if (failCodeCheck == 1104) {
                        initAuthSdk()
                    }
                    val builder_2 = AlertDialog.Builder(getContext())
                    builder_2.setMessage("数据获取失败，是否重新获取？").setCancelable(false)
                        .setNegativeButton("取消", InterflowDismissCancelListener)
                        .setPositiveButton("确定") { _, _ ->
                            Thread {
                                fetchPayList(targetOrgID, targetUserID)
                            }.start()
                        }.show()
                }
            }
        }
    }

    object InterflowDismissOkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Exposes the handler that holds the pending auto-refresh and busy-reset tasks.
     */
    fun getRefreshHandler(): Handler {
        return qrRefreshHandler
    }
}
