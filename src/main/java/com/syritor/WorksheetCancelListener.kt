/*
 * Cancel listener that answers false to the waiting continuation through
 * BrowserTab.worksheetWebAnswer when the dialog is cancelled.
 */
package com.syritor

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

private class WorksheetCancelListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        BrowserTab.worksheetWebAnswer(continuation, false)
    }
}
