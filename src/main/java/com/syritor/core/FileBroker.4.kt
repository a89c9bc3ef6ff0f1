/*
 * Coordinates opening a file for the user: choosing or receiving it, reading it or playing vault
 * media, and holding the read result until the editor collects it. launch and openFromSystem share
 * the busy flag, so only one open runs at a time. Both route a Picked result either to launchRead,
 * which stores the Opened and shows the editor page, or to play. launchWebPdf stores a page's PDF
 * the same way. openLaunched is called afterwards and takes the pending item once.
 */
package com.syritor.core

import java.util.UUID

class FileBroker(
    private val formats: CabinFormats,
) {
    private var tab: HostTabActions? = null
    /**
     * Cleared in finally blocks, so an exception does not leave later opens refused with "busy".
     */
    private var busy = false
    private var offered: Pair<String, String>? = null

    // What the editor takes on its next openLaunched: a read local file,
    // or a vault-media ref that is adopted then.
    private var launched: Opened? = null
    private var launchedMedia: String? = null

    /** Lets the user pick a file or vault-media entry and launches it: a
     *  file is read and held for the editor, media is played in the tab.
     *  Needs an active user action and refuses while another open runs. */
    suspend fun launch(filter: String, active: Boolean): Map<String, Any?> {
        // The busy check runs before the user-action check, so a call during another open reports
        // "busy" even without an active user action.
        if (busy) return status("busy")
        if (!active) return status("needs-user-action")
        busy = true
        try {
            return when (val picked = pickForOpening(filter, plain = false)) {
                Picked.Cancelled -> status("cancelled")
                is Picked.Refused -> picked.reason
                is Picked.File -> launchRead(picked)
                is Picked.Media -> play(picked.ref)
            }
        } finally {
            busy = false
        }
    }

    private suspend fun launchRead(file: Picked.File): Map<String, Any?> {
        val opened = read(file.ref, file.name, file.format)
        // Any result from read that is not an Opened is returned unchanged as the caller's status
        // map.
        if (opened !is Opened) return opened as Map<String, Any?>
        launched = opened
        // With no tab set, the file is still held for the editor but no page is shown.
        tab?.showInternalPage(InternalPage.EDITOR, "launch")
        return status("ok")
    }

    /** Plays a vault-media entry in the tab. */
    private suspend fun play(ref: String): Map<String, Any?> {
        val t = tab ?: return status("failed")
        // A missing tab and a null from playMovie both give "failed".
        return t.playMovie(ref) ?: status("failed")
    }

    /** Opens a file handed over from outside the browser UI: it is
     *  classified, then read and launched like a picked file, or played
     *  when it is vault media. */
    suspend fun openFromSystem(ref: String): Map<String, Any?> {
        if (busy) return status("busy")
        busy = true
        try {
            return when (val p = classify(ref, plain = false)) {
                Picked.Cancelled -> status("cancelled")
                is Picked.Refused -> {
                    offered = null
                    p.reason
                }
                is Picked.File -> launchRead(p)
                is Picked.Media -> play(p.ref)
            }
        } finally {
            busy = false
        }
    }

    /** Hands a PDF the web page opened to the editor, if it passes the PDF
     *  format's size cap and content check. */
    fun launchWebPdf(name: String, data: ByteArray): Boolean {
        val format = formats.named("pdf") ?: return false
        // Size is checked first, so oversized data is refused without running the content check.
        if (data.size > format.maxBytes ||
            !CabinFormats.contentMatches(format, data)
        ) return false
        // openLaunched looks at launchedMedia first, so a leftover media ref would otherwise be
        // taken instead of this PDF.
        launchedMedia = null
        // Each call builds a ref from a fresh random UUID, so successive web PDFs get distinct
        // refs.
        launched = Opened(
            ref = "web-pdf:${UUID.randomUUID()}",
            name = WebPdf.name(name),
            format = format,
            bytes = data,
            reference = false,
            encrypted = true,
            webPdf = true,
        )
        return true
    }

    /** Hands a launched file or vault-media entry to the editor, once. */
    suspend fun openLaunched(): Map<String, Any?> {
        // A pending media ref wins over a launched file, and only this path takes the busy flag.
        launchedMedia?.let { ref ->
            if (busy) return status("busy")
            launchedMedia = null
            busy = true
            try {
                return adoptMedia(ref)
            } finally {
                busy = false
            }
        }
        val opened = launched ?: return status("no-launch")
        // The field is cleared before adopt runs, so the item is handed over at most once even if
        // adopt fails.
        launched = null
        return adopt(opened)
    }

}
