/*
 * Click listener that answers true to the waiting continuation through
 * BrowserTab.worksheetWebAnswer, whichever button index it receives.
 */
package com.syritor

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

private class WorksheetApproveListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        BrowserTab.worksheetWebAnswer(continuation, true)
    }
}
