/*
 * Keeps every link tapped in the terms WebView loading inside that same view.
 */
package com.pelvovo.smartmetro.activity

import android.webkit.WebView
import android.webkit.WebViewClient

class TermsWebViewClient internal constructor() : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning true tells WebView the app handled the navigation itself, so no other app
        // opens the link.
        view!!.loadUrl(url)
        return true
    }
}
