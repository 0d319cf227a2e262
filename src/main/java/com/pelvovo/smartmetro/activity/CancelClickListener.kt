/*
 * Dialog button listener that only dismisses its dialog, shared as one instance across dialogs.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface

internal class CancelClickListener : DialogInterface.OnClickListener {
    companion object {
        val DISMISS_LISTENER = CancelClickListener()
    }
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
