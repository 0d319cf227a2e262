/*
 * Dialog button listener that dismisses the dialog and does nothing else with the button index.
 */
package com.pelvovo.smartmetro.fragment

import android.content.DialogInterface

internal object InterflowDismissOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
