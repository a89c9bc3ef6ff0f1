/*
 * Wraps an AlertDialog in a Runnable whose run dismisses that dialog.
 */
package com.syritor

import android.app.AlertDialog

private class WorksheetDialogDismisser(
    private val dialog: AlertDialog
) : Runnable {
    override fun run() {
        dialog.dismiss()
    }
}
