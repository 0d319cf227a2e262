/*
 * Shows terms text in a WebView and lets the user accept or decline. The URL extra is loaded as a
 * web address when it starts with http; otherwise wrapHtml turns it into a styled page. Accepting
 * returns RESULT_OK with the orgName, orgId and userId extras passed in unchanged, so the caller
 * gets back what it sent.
 */
package com.pelvovo.smartmetro.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import kotlinx.android.synthetic.main.activity_terms_service.*

class TermsServiceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_service)
        applyStatusBarStyle(window)
        val param = toolbar_terms.layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar down by the status bar's height so it is not drawn beneath the status
        // bar.
        param.topMargin = getStatusBarHeight()
        toolbar_terms.layoutParams = param

        setSupportActionBar(toolbar_terms)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_666)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.white)//改变系统状态栏颜色
        }
        toolbar_terms.setNavigationOnClickListener { onBackPressed() }
        val webSettings = webview_terms.settings
        webSettings.javaScriptEnabled = true
        val url = intent.getStringExtra("URL")
        // The URL extra carries either an address or an HTML fragment; only text starting with http
        // is loaded as a page.
        if (url.trim().startsWith("http")) {
            webview_terms.loadUrl(url)
        } else {
            // With a null base URL the page loads as about:blank, so relative links in the
            // fragment have nothing to resolve against.
            webview_terms.loadDataWithBaseURL(null, wrapHtml(url), "text/html;charset=utf-8", "utf-8", null)
        }

        webview_terms.webViewClient = TermsWebViewClient()
        // Declining closes the screen without setResult, so the caller sees the default cancelled
        // result.
        tv_cancel.setOnClickListener { finish() }
        tv_consent.setOnClickListener {
            val orgName = intent.getStringExtra("orgName")
            val orgId = intent.getStringExtra("orgId")
            val userId = intent.getStringExtra("userId")
            setResult(Activity.RESULT_OK, Intent().putExtra("orgName", orgName)
                    .putExtra("orgId", orgId)
                    .putExtra("userId", userId))
            finish()
        }
    }

    // Example: "<p>Hi</p>" becomes a full page whose body holds <p>Hi</p>, with 15px padding, 13px
    // text and images scaled down to fit the width.
    private fun wrapHtml(url: String): String {
        return ("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                "<style>html{padding:15px;} body{word-wrap:break-word;font-size:13px;padding:0px;margin:0px} " +
                "p{padding:0px;margin:0px;font-size:13px;color:#222222;line-height:1.3;} " +
                "img{padding:0px,margin:0px;max-width:100%; width:auto; height:auto;}</style></head><body>"
                + url
                + "</body></html>")
    }
}
