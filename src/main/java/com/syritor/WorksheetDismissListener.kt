/*
 * Dismiss listener that answers false to the waiting continuation through
 * BrowserTab.worksheetWebAnswer whenever the dialog is dismissed.
 */
package com.syritor

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

private class WorksheetDismissListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface) {
        BrowserTab.worksheetWebAnswer(continuation, false)
    }
}
