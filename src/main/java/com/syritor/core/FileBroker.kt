/*
 * Turns a file picked through the panels into an outcome for the tab: a refusal carrying a status
 * map, a media reference, or a file with its format. pickForOpening narrows the picker to a kind's
 * extensions, and classify then chooses the outcome from the file name. The broker also holds
 * per-page state (the grant, an unmatched offered file, launched items and media files), which
 * release and pageEnded clear. Changing the grant's reference reports the new source address
 * through sourceChanged.
 */
package com.syritor.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class FileBroker(
    private val formats: CabinFormats,
    private val panels: FilePanels,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    keys: KeyValues? = null,
    exportDir: java.io.File = java.io.File(System.getProperty("java.io.tmpdir") ?: "."),
) {
    private fun classify(ref: String, plain: Boolean): Picked {
        // Names that are missing, empty or contain a slash fall back to "Untitled", which has no
        // extension and is looked up as such.
        val fileName = store.name(ref)?.takeIf { it.isNotEmpty() && !it.contains('/') } ?: "Untitled"
        // The extension is the text after the last dot, lowercased, or empty when there is no dot,
        // so "Report.DOC" gives "doc" and is refused before any format lookup.
        when (fileName.substringAfterLast('.', "").lowercase()) {
            "doc", "dot" -> return Picked.Refused(status("legacy-word"))
            "pot", "pps", "ppt" -> return Picked.Refused(status("legacy-slides"))
        }
        val matched = formats.forFileName(fileName)
        // Plain Text only takes files whose format, if any, is a text format.
        if (plain && matched != null && matched.kind != "text") return Picked.Refused(mapOf("status" to "other-editor", "kind" to matched.kind))
        // With no matching format, Plain Text reads the file through the plain format.
        val format = if (plain && matched == null) formats.named("plain") else matched
        if (format == null) {
            // Remembers the unmatched file that the asText refusal offers to open; the next pick
            // or pageEnded clears it.
            offered = ref to fileName
            return Picked.Refused(mapOf("status" to "unsupported-type", "asText" to true))
        }
        // Kinds that are not served are refused with the unsupported-type status.
        if (format.kind in CabinFormats.kindsNotServed) return Picked.Refused(status("unsupported-type"))
        if (format.isMedia) return Picked.Media(ref)
        return Picked.File(ref, fileName, format)
    }

    /** A picked file that no format matched (reference, file name). */
    private var offered: Pair<String, String>? = null

    private var photoTransfer: PhotoTransfer? = null

    private var busy = false

    /** The current grant; a change of its reference is reported through sourceChanged. */
    var grant: Grant? = null
        private set(granted) {
            // Only references are compared, so swapping in another grant for the same reference
            // reports nothing.
            val changed = field?.ref != granted?.ref
            field = granted
            if (changed) {
                sourceChanged?.invoke(granted?.ref?.let { panels.sourceAddress(it) })
            }
        }

    val hasLaunchedFile: Boolean get() = launched != null || launchedMedia != null

    /** Clears the grant and every transfer tied to it, and reports that there is no source. */
    fun release() {
        // With a grant set, the listener receives null twice: here, and again from the grant
        // setter.
        sourceChanged?.invoke(null)
        grant = null
        photoTransfer = null
        originalRead = null
        media.drop()
    }

    /** End of page: clears the current source and the page-specific items. Keeps launched/launched-media only if keepLaunched is true. */
    fun pageEnded(keepLaunched: Boolean) {
        release()
        offered = null
        if (!keepLaunched) { launched = null; launchedMedia = null }
        busy = false
    }

    /** The reference of a launched media file. */
    private var launchedMedia: String? = null

    private var launched: Opened? = null

    // Media files are private whenever the tab is.
    val media: MediaFiles = MediaFiles(store, panels, keys, exportDir, io).also { files ->
        files.isPrivate = { tab?.isPrivate == true }
    }

    private var originalRead: OriginalRead? = null

    /** The tab this broker works for. */
    var tab: HostTabActions? = null

    /** Called with the address of the current source, or null when there is none. */
    var sourceChanged: ((String?) -> Unit)? = null

    private suspend fun pickForOpening(filter: String, plain: Boolean): Picked {
        offered = null
        // Plain text, an empty filter or "text" leaves the picker unfiltered (null), as does a
        // kind whose formats list no extensions.
        val types = if (plain || filter.isEmpty() || filter == "text") null
            else formats.ofKind(filter).flatMap { it.extensions }.takeIf { it.isNotEmpty() }
        // A dismissed picker yields Cancelled, with offered already cleared.
        val picked = panels.pickFile(if (plain) "Open as Plain Text" else "Open", types)
            ?: return Picked.Cancelled
        return classify(picked, plain)
    }

    /** An original read of a file: its id, reference and stamp. */
    private class OriginalRead(val id: String, val ref: String, val stamp: Pair<Long, Long>)
}
