/*
 * Declares what a tab's engine asks of its shell. The suspending actions default to an
 * "unavailable" or unsupported answer, so a shell must supply only openSafeMeet, showInternalPage,
 * openWebAddress and isPrivate.
 */
package com.syritor.core

/** The shell-neutral operations a tab's engine needs from its shell. */
interface HostTabActions {
    /// Whether this engine belongs to a private window.
    val isPrivate: Boolean

    /// Whether the page is in front.
    val isInFront: Boolean get() = true

    /// Called when a web PDF was not shown; does nothing by default.
    fun webPdfNotShown() {}

    /// Asks the shell to open the safe meeting.
    fun openSafeMeet()

    /**
     * Presents PDF bytes under a name, optionally for sharing; answers "unavailable" by default.
     */
    suspend fun presentPdf(data: ByteArray, name: String, share: Boolean): String = "unavailable"

    /// Shares the page; "unavailable" by default.
    suspend fun sharePage(name: String, width: Double, height: Double): String = "unavailable"

    /// Prints the live page; "unavailable" by default.
    suspend fun printPage(name: String): String = "unavailable"

    /// Shows an internal page; `query` is handed along to it.
    fun showInternalPage(page: InternalPage, query: String?)

    /// Opens a web address.
    fun openWebAddress(url: String)

    /// Shows a worksheet from a web document; the default reports "unavailable".
    suspend fun worksheetWeb(
        url: String,
        sheet: String,
        range: String,
        refresh: Boolean,
        workbook: String
    ): Map<String, Any?> = mapOf("status" to "unavailable")

    /// Plays a movie; the default reports an unsupported type.
    suspend fun playMovie(ref: String): Map<String, Any?> = mapOf("status" to "unsupported-type")
}
