/*
 * A shared dialog button listener that only dismisses the dialog it was clicked in.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
