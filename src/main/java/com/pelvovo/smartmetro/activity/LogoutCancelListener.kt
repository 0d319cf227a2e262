/*
 * Closes the logout confirmation dialog on its cancel button without logging out.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface

internal object LogoutCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface , which: Int) {
        dialog.dismiss()
    }
}
