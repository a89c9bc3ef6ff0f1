/*
 * Launches the tab's file broker and turns any status other than ok or cancelled into a refusal
 * notice.
 */
package com.syritor

/** Open a file through the tab's file broker and report a refusal to the tab. */
suspend fun openFile(tab: BrowserTab, activity: MainActivity) {
    val map = tab.host.broker.launch("", true)
    // A missing or non-text status counts as failed.
    val status = map["status"] as? String ?: "failed"
    // A cancelled choice is not an error and gets no notice.
    if (status != "ok" && status != "cancelled") {
        activity.notice(tab, MainActivity.refusalText(status))
    }
}
