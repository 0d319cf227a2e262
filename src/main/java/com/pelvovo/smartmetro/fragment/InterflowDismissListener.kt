/*
 * Dialog click listener that closes the dialog and ignores which button was pressed.
 */
package com.pelvovo.smartmetro.fragment

import android.content.DialogInterface

internal object InterflowDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
