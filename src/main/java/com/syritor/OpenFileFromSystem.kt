/*
 * Opens a file handed over by another app through the broker. When opening fails, or when the
 * movie player holds this tab, the tab is reset to the new-tab page.
 */
package com.syritor

import com.syritor.core.InternalPage

/**
 * Opens a file another app handed over. On failure the tab falls back to the
 * new-tab page and, unless the user cancelled, shows a notice. On success, if
 * the movie player took over this tab, the tab shows the new-tab page.
 */
suspend fun openFileFromSystem(tab: BrowserTab, ref: String, activity: MainActivity) {
    // A missing or non-text status is treated as failed, so the tab falls back and shows a notice.
    val status = (tab.host.broker.openFromSystem(ref)["status"] as? String) ?: "failed"
    if (status != "ok") {
        tab.showInternalPage(InternalPage.NEWTAB, null)
        if (status != "cancelled") activity.notice(tab, MainActivity.refusalText(status))
    } else if (activity.movie?.tab === tab) {
        tab.showInternalPage(InternalPage.NEWTAB, null)
    }
}
