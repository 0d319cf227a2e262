/*
 * View click listener that dismisses the single AlertDialog passed to its constructor.
 */
package com.pelvovo.smartmetro.activity

import android.support.v7.app.AlertDialog
import android.view.View

internal class DialogDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
