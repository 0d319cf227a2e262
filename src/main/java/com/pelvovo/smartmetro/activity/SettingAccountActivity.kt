/*
 * Account settings screen that shows the user's bound mobile number and, when the server reports
 * an Alipay transit-code binding, a row for unbinding it. onCreate first requires a token. Then
 * loadUserProfile fills in the number from cache and then the server, and loadAlipayStatus decides
 * whether the Alipay row appears. Unbinding runs a server call, then the Alipay inside SDK, clears
 * the cached ids and reloads the status. Changing the phone goes through a custom confirm dialog,
 * a passcode request and CheckUserActivity, whose OK result reloads the profile.
 */
package com.pelvovo.smartmetro.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.alipay.android.phone.inside.api.model.buscode.BusUnauthModel
import com.alipay.android.phone.inside.api.result.buscode.BusUnauthCode
import com.alipay.android.phone.inside.service.InsideOperationService
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.activity.personal.CheckUserActivity
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.fragment.AlipayFragment
import com.pelvovo.smartmetro.http.HttpRequest

import org.json.JSONException
import org.json.JSONObject

class SettingAccountActivity : BaseActivity() {
    /**
     * Set when the unbind is confirmed and cleared only through dismissProgress, which each shown
     * exit of unbindAlipay's callbacks calls.
     */
    private var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_account)

        // Without a token the layout is set, but no views are wired and no requests are sent.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginFromResult427(activityContext)
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar just above makes the action bar non-null, which these !! calls rely
        // on.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from Lollipop on, so older devices keep their default
            // status bar.
            window.statusBarColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF)
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
                // Called right after finish so the closing screen uses the slide-out pair instead
                // of the default transition.
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
            }
        })


        setPaddingBar(findViewById(R.id.layout_header_drawer))
        // The profile and Alipay requests run independently; neither waits for the other's reply.
        loadUserProfile()
        loadAlipayStatus()

        findViewById<RelativeLayout>(R.id.rl_mobile_phone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Confirming in this dialog starts requestPasscode (see showAlertDialog).
                showAlertDialog(activityContext, "提示", "您确认要更换绑定手机号码吗？\n若更换,短信验证码将发送至原手机号进行身份验证。", "更换", "取消")
            }
        })
    }

    /**
     * Posts to the Alipay open endpoint with the token and reads GuidUser, RelationId and
     * TemporaryGuidUser from the JSON reply. A missing key throws JSONException, which is only
     * printed, and a failed request is ignored, so in both cases the row keeps its current
     * visibility. After a successful unbind, unbindAlipay calls this again to refresh the row.
     */
    fun loadAlipayStatus() {
        val httpRequest = HttpRequest(activityContext).url("https://pay-api.transit.example/itps/tp/user/alipay/open/").addToken()
        val httpRequestBuilder = httpRequest.post()
        httpRequestBuilder.addParam("AppCode", "YOUR_ALIPAY_APP_ID")
            .addParam("OpenCode", "")
            .enqueue(object : HttpRequest.ResponseCallback {
                override fun onSuccess(o: Any) {
                    val result = o as JSONObject
                    try {
                        val guid = result.getString("GuidUser")
                        val relationId = result.getString("RelationId")
                        val aliUserId = result.getString("TemporaryGuidUser")
                        // View changes are posted to the UI thread whichever thread delivers the
                        // callback.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                // Either id shorter than five characters counts as no binding. For
                                // example, RelationId "1234" (length 4) hides the divider and the
                                // row even if TemporaryGuidUser is long.
                                if (aliUserId.length < 5 || relationId.length < 5) {
                                    findViewById<View>(R.id.view_alipay_hz).visibility = View.GONE
                                    findViewById<RelativeLayout>(R.id.rl_alipay_hz).visibility = View.GONE
                                } else {
                                    // Both ids are cached under these keys before the row appears;
                                    // a completed unbind overwrites them with empty strings.
                                    Util.mPut("relationId", relationId)
                                    Util.mPut("aliUserId", aliUserId)

                                    findViewById<View>(R.id.view_alipay_hz).visibility = View.VISIBLE
                                    findViewById<RelativeLayout>(R.id.rl_alipay_hz).visibility = View.VISIBLE
                                    // The listener captures this reply's ids, and each reload
                                    // replaces it with one holding the newer ids.
                                    findViewById<RelativeLayout>(R.id.rl_alipay_hz).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View?) {
                                            AlertDialog.Builder(activityContext)
                                                .setMessage("确定解除杭州地铁支付宝乘车码的绑定？")
                                                .setCancelable(false)
                                                .setNegativeButton("取消", CancelClickListener.DISMISS_LISTENER)
                                                .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                                    override fun onClick(dialog: DialogInterface?, i: Int) {
                                                        // Kept in the field so unbindAlipay's callbacks,
                                                        // which run later, can close it through
                                                        // dismissProgress.
                                                        progressDialog = ProgressDialog.show(this@SettingAccountActivity, "", "解绑中...")
                                                        // relationId goes in as the second parameter,
                                                        // authToken.
                                                        unbindAlipay(aliUserId, relationId)
                                                        dialog?.dismiss()
                                                    }
                                                })
                                                .show()
                                        }
                                    })
                                }
                            }
                        })
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(i: Int, msg: String) {}
            })
    }

    /**
     * Two-step unbind. A server POST comes first, and only when it succeeds does the Alipay inside
     * SDK run a BusUnauthModel filled with the two ids by AlipayFragment.fillOpenAuthModel. A
     * server failure just closes the progress dialog, leaving the cached ids and the row
     * unchanged.
     */
    fun unbindAlipay(aliUserId: String, authToken: String) {
        val httpRequest = HttpRequest(activityContext).url("https://pay-api.transit.example/itps/tp/open/18/empty").addToken()
        val httpRequestBuilder = httpRequest.post()
        httpRequestBuilder.addParam("appcode", "YOUR_ALIPAY_APP_ID")
            .addParam("opencode", "")
            .enqueue(object : HttpRequest.ResponseCallback {
                override fun onSuccess(response: Any) {
                    //解绑支付宝
                    val model = BusUnauthModel()
                    AlipayFragment.fillOpenAuthModel(model, aliUserId, authToken)

                    val insideOperationService = InsideOperationService.getInstance()
                    try {
                        val result = insideOperationService.startAction(activityContext, model)
                        // A null result returns here, which skips the cache clearing and the status
                        // reload below; only the progress dialog is dismissed.
                        if (result == null) {
                            dismissProgress()
                            return
                        }
                        Log.i("utag_unAuth", ": result=" + result.toJsonString())
                        // Only BusUnauthCode.SUCCESS lets execution go on to clearing the ids; any
                        // other code ends with a failure toast.
                        var resultCode = result.code as BusUnauthCode
                        if (resultCode != BusUnauthCode.SUCCESS) {
                            dismissProgress()
                            MyApplication.showToast("解绑失败")
                            return
                        }
                    } catch (e: InsideOperationService.RunInMainThreadException) {
                        e.printStackTrace()

                    }

                    // Empty cached ids match the hidden-row state. loadAlipayStatus then asks the
                    // server again and sets the row from its reply.
                    Util.mPut("relationId", "")
                    Util.mPut("aliUserId", "")
                    loadAlipayStatus()
                    dismissProgress()
                    MyApplication.showToast("解绑成功")


                }

                override fun onFailure(i: Int, msg: String) {
                    dismissProgress()
                }
            })
    }

    /**
     * Posted to the UI thread because its callers are HTTP callbacks; nulling the field makes any
     * later call do nothing.
     */
    private fun dismissProgress() {
        runOnUiThread {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Shows the cached phone number at once, then fetches the profile. On success it caches the
     * whole JSON under the same key and overwrites the number. With no cache, the field keeps its
     * layout text until the reply arrives; a failed request leaves whatever is already shown.
     */
    fun loadUserProfile() {
        val userInfo = MyApplication.cacheManager.getJson("user_info_data")
        if (userInfo != null) {
            try {
                val mobilePhone = userInfo.getString("Mobilephone")
                findViewById<TextView>(R.id.tv_mobile_phone).text = mobilePhone
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val httpRequest = HttpRequest(this).url("https://user-api.transit.example/ucity/user/person/profile").withAuth()
        httpRequest.get().enqueue(object : HttpRequest.ResponseCallback {
            override fun onSuccess(response: Any?) {
                try {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                val profile = response as JSONObject
                                // Stored before Mobilephone is read, so a profile without that key
                                // is still cached even though the label is not updated.
                                MyApplication.cacheManager.putJson("user_info_data", profile)
                                val mobilePhone = profile.getString("Mobilephone")
                                findViewById<TextView>(R.id.tv_mobile_phone).text = mobilePhone
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(i: Int, msg: String?) {}
        })
    }

    /**
     * Builds a non-cancelable dialog from layout_alertdialog and fills its four text views after
     * showing it. OK starts requestPasscode and then dismisses; Cancel only dismisses. The only
     * caller is the phone row, so OK is tied to the passcode flow whatever texts are passed.
     */
    private fun showAlertDialog(context: Context, title: String, message: String, okStr: String, cancelStr: String) {
        val builder = android.support.v7.app.AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val vg = inflater.inflate(R.layout.layout_alertdialog, null)
        builder.setView(vg)
        builder.setCancelable(false)
        val dialog = builder.create()
        // A transparent window background lets only the inflated layout's own shape show; the
        // window comes from the dialog that create() just built.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        val tvOk = vg.findViewById<TextView>(R.id.tv_ok)
        val tvTitle = vg.findViewById<TextView>(R.id.tv_title)
        val tvMsg = vg.findViewById<TextView>(R.id.tv_message)
        val tvCancel = vg.findViewById<TextView>(R.id.tv_cancel)
        tvTitle.text = title
        tvMsg.text = message
        tvOk.text = okStr
        tvOk.setOnClickListener {
            requestPasscode()
            dialog.dismiss()
        }
        tvCancel.text = cancelStr
        tvCancel.setOnClickListener(DialogDismissListener(dialog))
    }

    /**
     * Asks the server to push an SMS passcode and shows a progress dialog while it waits. On
     * success it opens CheckUserActivity under request code 424, passing the displayed number and
     * the returned Passcode. The progress dialog is cancelled on both outcomes; a reply without
     * Passcode throws JSONException after the cancel, so nothing opens.
     */
    private fun requestPasscode() {
        val progress = ProgressDialog.show(this, "", "用户验证码推送中...")

        val request = HttpRequest(this).url("https://user-api.transit.example/ucity/push/passcode").withAuth()
        val builder = request.get()
        builder.enqueue(object : HttpRequest.ResponseCallback {
            override fun onFailure(code: Int, msg: String?) {
                progress.cancel()
            }

            override fun onSuccess(o: Any?) {
                try {
                    progress.cancel()
                    val passcode = (o as JSONObject).getString("Passcode")
                    val intent = Intent(this@SettingAccountActivity, CheckUserActivity::class.java)
                    // Taken from the TextView, so it is whatever loadUserProfile last displayed.
                    intent.putExtra("MobilePhone", findViewById<TextView>(R.id.tv_mobile_phone).text.toString())
                    intent.putExtra("Passcode", passcode)
                    runOnUiThread {
                        // 424 is matched in onActivityResult, where RESULT_OK reloads the profile
                        // to refresh the shown number.
                        startActivityForResult(intent, 424)
                        MyApplication.showToast("短信验证码已发送至：" + findViewById<TextView>(R.id.tv_mobile_phone).text.toString());
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * For code 424 with RESULT_OK the profile is fetched again; any other code or a non-OK result
     * does nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 424 && resultCode == RESULT_OK) {
            loadUserProfile()
        }
        // Back from the login that onCreate opened: the screen is set up again with the token.
        if (requestCode == 427 && resultCode == RESULT_OK) recreate()
    }

}
