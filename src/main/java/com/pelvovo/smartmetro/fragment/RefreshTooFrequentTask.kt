/*
 * Runnable that shows a toast telling the user they are refreshing too often.
 */
package com.pelvovo.smartmetro.fragment

import com.pelvovo.smartmetro.application.MyApplication

/**
 * 刷新过于频繁时的提示
 */
internal object RefreshTooFrequentTask : Runnable {
    override fun run() {
        MyApplication.showToast("您刷新过于频繁，请稍后再试")
    }
}
