/*
 * Provides a single shared dialog button listener that only dismisses its dialog; the unbind
 * prompt uses it for its cancel button.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface

internal class DismissClickListener private constructor() : DialogInterface.OnClickListener {
    open override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val DISMISS_LISTENER: DismissClickListener = DismissClickListener()
    }
}
