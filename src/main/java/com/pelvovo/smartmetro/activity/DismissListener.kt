/*
 * Dialog button listener that just dismisses the dialog it belongs to.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface

internal object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) = di.dismiss()
}
