/*
 * Provides one shared View.OnClickListener whose onClick does nothing.
 */
package com.pelvovo.smartmetro.activity.qrmetro

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
