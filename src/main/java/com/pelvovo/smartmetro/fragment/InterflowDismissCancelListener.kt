/*
 * Dialog button listener that only dismisses the dialog, whatever button index it receives.
 */
package com.pelvovo.smartmetro.fragment

import android.content.DialogInterface

internal object InterflowDismissCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
