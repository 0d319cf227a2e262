/*
 * Dismisses the cache-clearing confirmation dialog on its cancel button, changing nothing else.
 */
package com.pelvovo.smartmetro.activity

import android.content.DialogInterface

internal object CacheClearCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
