/*
 * Turns a file picked through the panels into an outcome for the tab: a refusal carrying a status
 * map, a media reference, or a file with its format. pickForOpening narrows the picker to a kind's
 * extensions, and classify then chooses the outcome from the file name. The broker also holds
 * per-page state (the grant, an unmatched offered file, launched items and media files), which
 * release and pageEnded clear. Changing the grant's reference reports the new source address
 * through sourceChanged.
 */
package com.syritor.core

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileBroker(
    private val formats: CabinFormats,
    private val panels: FilePanels,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    keys: KeyValues? = null,
    exportDir: File = File(System.getProperty("java.io.tmpdir") ?: "."),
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

    /*
     * Declares the records a chosen file moves through: a pick outcome, a grant with its reference,
     * hash and optional bytes or linked stamp, an opened file with bytes and access flags, and records
     * for a linked photo's original, pending read and transfer. The broker holds at most one grant.
     */

    /**
     * Sealed, so a when over a pick outcome can cover its four cases exhaustively without an else
     * branch.
     */
    private sealed interface Picked {
        class File(val ref: String, val name: String, val format: CabinFormat) : Picked
        class Media(val ref: String) : Picked
        /**
         * The refusal reason is an untyped map whose values may be null.
         */
        class Refused(val reason: Map<String, Any?>) : Picked
        data object Cancelled : Picked
    }

    /** A file the user chose through the system picker, identified by its reference. */
    data class Grant(
        val ref: String,
        val name: String,
        val format: CabinFormat,
        val sha256: String,
        val sourceOnly: Boolean,
        /** The chosen bytes, for in-memory grants. */
        val memory: ByteArray? = null,
        /** A linked photo's size and last-modified stamp. */
        val linked: Pair<Long, Long>? = null,
    )

    /** An opened file together with its bytes and access flags. */
    private class Opened(
        val ref: String,
        val name: String,
        val format: CabinFormat,
        val data: ByteArray,
        val writable: Boolean,
        val original: OriginalPhoto? = null,
        /** Whether the file was opened through a reader grant. */
        val reader: Boolean = false,
        /** Whether the bytes come from the in-memory session grant. */
        val inMemory: Boolean = false,
        /** Size and last-modified stamp of a linked photo's original. */
        val linked: Pair<Long, Long>? = null,
    )

    /** The file a linked photo was taken from: its stamp, dimensions and format name. */
    class OriginalPhoto(
        val stamp: Pair<Long, Long>,
        val width: Int,
        val height: Int,
        val format: String,
    )

    /** A linked photo's bytes handed over under an id. */
    private data class PhotoTransfer(
        val id: String,
        val data: ByteArray,
    )

    /*
     * Opens a referenced document for the viewer along one of three paths: a stamp-only open for
     * oversized text or Office files, a resized editable copy for source-only photos, or a full read
     * capped at the format's byte limit. Store calls run on the io dispatcher, and the copy size comes
     * from the panels picker. Read failures are returned as refusal statuses instead of thrown, and
     * content is checked with CabinFormats.contentMatches before bytes are handed back.
     */

    /**
     * Returns either an Opened result or a status map from refuse or status, which is why
     * the type is Any.
     */
    private suspend fun read(ref: String, name: String, format: CabinFormat): Any
    {
        val bytes = try
        {
            // Text and Office documents are stamped first, so an oversized one
            // is opened without loading its bytes.
            val before = if (format.kind == "text"
                || format.name in setOf("xlsx", "docx", "pptx")
            ) {
                withContext(io) { store.stamp(ref) }
            } else null
            // The stamp's first element is compared against maxBytes as a byte size; smaller files
            // fall through to the photo or full-read paths.
            if (before != null && before.first > format.maxBytes)
            {
                if (before.first > 536_870_912L)
                {
                    if (format.kind != "text") return refuse(format, "too-large")

                    // Refuse large text up front when its per-64-byte index
                    // would not fit the text memory budget.
                    if ((before.first - 1) / 64L
                    >= store.textMemoryBudgetBytes()) return refuse(format, "low-memory")
                }
                if (format.kind != "text")
                {
                    // Only four leading bytes are loaded here, enough for the content check
                    // without reading the oversized file.
                    val head = withContext(io) { store.readAt(ref, 0, 4) }
                    if (!CabinFormats.contentMatches(format, head))
                        return refuse(format, CabinFormats.wrongContentStatus(format))
                }
                // No bytes are carried and editing is off; the stamp lets later reads be checked
                // against this open.
                return Opened(ref, name, format, ByteArray(0), false, linked = before)
            }
            // A source-only photo is opened as an editable copy at a size the
            // viewer picks.
            val large = if (format.kind == "photo" && format.sourceOnly)
                withContext(io) { store.largePhoto(ref, format.name) } else null

            if (large != null)
            {
                val chosenSize = panels.viewLargePhoto(ref, large) ?: -1
                // Any index outside copySizes yields the cancelled status instead of an error.
                val copy = large.copySizes.getOrNull(chosenSize)
                    ?: return status("cancelled")
                var versionBefore: Pair<Long, Long>? = null
                val copyBytes = try
                {
                    withContext(io) {
                        val stamp = store.stamp(ref)
                        val bytes = large.readEditingCopy(chosenSize)
                        // Revalidation token = the original's stamp unchanged; if
                        // it moved, edit the copy but never claim a stable version.
                        if (stamp != null && stamp == store.stamp(ref)) versionBefore = stamp
                        bytes
                    }
                }
                catch (e: OutOfMemoryError)
                {
                    return refuse(format, "read-failed")
                } ?: return refuse(format, "read-failed")
                // An unknown copy format is refused.
                val copyFormat = formats.named(large.copyFormat)
                    ?: return refuse(format, "read-failed")
                if (copyBytes.size > copyFormat.maxBytes) return refuse(format, "too-large")
                // Example: "beach.raw" with copy 2000x1500 and copy format "png" becomes "beach
                // (2000x1500 copy).png".
                val copyName = (store.name(ref) ?: name)
                    .substringBeforeLast('.') +
                    " (${copy.first}x${copy.second} copy).${copyFormat.name}"
                val (uprightWidth, uprightHeight) = large.upright
                // Origin stays null whenever the original's stamp changed or was missing during
                // the copy read.
                val origin = versionBefore?.let { OriginalPhoto(it, uprightWidth, uprightHeight, format.name) }
                return Opened(ref, copyName, copyFormat, copyBytes, false, origin)
            }
            // The store caps the read at maxBytes; exceeding it is mapped to too-large below.
            withContext(io) { store.read(ref, format.maxBytes) }
        }
        catch (e: TooLargeException)
        {
            return refuse(format, "too-large")
        }
        catch (e: IOException)
        {
            return refuse(format, "read-failed")
        }
        catch (e: SecurityException)
        {
            return refuse(format, "read-failed")
        }
        if (!CabinFormats.contentMatches(format, bytes))
            return refuse(format, CabinFormats.wrongContentStatus(format))
        // Only the full-read path asks the store for writability; the other paths always open
        // read-only.
        val editable = withContext(io) { store.isWritable(ref) }
        return Opened(ref, name, format, bytes, editable)
    }

    /*
     * Holds at most one granted file and answers panel requests with maps whose "status" key reports
     * the outcome. adopt records the grant with a SHA-256 of its bytes, then returns the content
     * inline as Base64, as a staged photo transfer, or as linked-file metadata. Later reads
     * (decodeGrantedHeic, readPhotoChunk, readOriginal, readLinked) check the current grant, transfer
     * or original id before touching the store. Store access runs on the io dispatcher. Range reads
     * compare the file stamp before and after reading, so a file that changes underneath reports
     * "changed".
     */

    /**
     * Only one staged transfer exists at a time: photoPayload replaces it, adopt clears it and
     * reading the final chunk clears it.
     */
    private var photoTransfer: PhotoTransfer? = null

    /** Decodes the granted HEIC, and only while that grant remains. */
    suspend fun decodeGrantedHeic(): Map<String, Any?> {
        /**
         * Only a granted file whose format is named "heic" can be decoded.
         */
        val current = grant ?: return status("no-file")
        if (current.format.name != "heic") return status("wrong-content")
        val bitmap = try {
            withContext(io) {
                val bytes = store.read(current.ref, current.format.maxBytes)
                // A hash that differs from the one taken at grant time yields null, which is
                // reported as "unavailable".
                if (CabinFormats.sha256(bytes) != current.sha256) return@withContext null
                store.decodeHeic(bytes)
            }
        } catch (error: IOException) {
            null
        } catch (error: SecurityException) {
            null
        }
        /**
         * The grant may be replaced while this call is suspended, and identity comparison rejects
         * even a fresh grant of the same file.
         */
        if (grant !== current) return status("unavailable")
        return bitmap?.let { status("ok") + photoPayload(it) } ?: status("unavailable")
    }

    /** Small photos go inline; larger ones are staged for chunked reads. */
    private fun photoPayload(bytes: ByteArray): Map<String, Any?> {
        // Anything under 3145728 bytes is returned inline; a 2,000,000-byte photo comes back as
        // one "data" string.
        if (bytes.size < 3145728) {
            return mapOf("data" to Base64.getEncoder().encodeToString(bytes))
        }
        // A random id means chunk requests must name this exact transfer, and a stale id gets
        // "invalid-data".
        val id = UUID.randomUUID().toString()
        val transfer = PhotoTransfer(id, bytes)
        photoTransfer = transfer
        return mapOf("photoTransfer" to transfer.id, "photoBytes" to bytes.size)
    }

    /** Each read is constant in size; the final chunk retires the staged copy. */
    fun readPhotoChunk(id: String, offset: Int): Map<String, Any?> {
        val transfer = photoTransfer ?: return status("no-file")
        // Offsets must fall on 393216-byte boundaries inside the data; for 1,000,000 bytes the
        // valid offsets are 0, 393216 and 786432.
        if (id != transfer.id || offset < 0 || offset >= transfer.data.size ||
            offset % 393216 != 0) return status("invalid-data")
        val next = minOf(offset + 393216, transfer.data.size)
        val data = Base64.getEncoder().encodeToString(transfer.data.copyOfRange(offset, next))
        // In that example offset 786432 gives next = 1,000,000, which equals the size, so the
        // staged copy is retired.
        if (next == transfer.data.size) photoTransfer = null
        return mapOf("status" to "ok", "data" to data, "next" to next)
    }

    /**
     * Grants the opened file and turns it into the shape the panels consume.
     */
    private fun adopt(opened: Opened): Map<String, Any?> {
        // Drops any transfer staged for the previous file before the new grant is made.
        photoTransfer = null
        // Linked files, source-only formats and read-only XLSX are marked source-only.
        val sourceOnly = opened.linked != null ||
            opened.format.sourceOnly || (opened.format.name == "xlsx" && !opened.writable)
        // The stored hash lets decodeGrantedHeic check the bytes later; the data is kept only when
        // the file is held in memory.
        grant = Grant(opened.ref, opened.name, opened.format, CabinFormats.sha256(opened.data), sourceOnly,
            if (opened.inMemory) opened.data else null, opened.linked)
        media.drop()
        // A fresh random id on every adopt means ids handed out for earlier files no longer match
        // in readOriginal.
        val originalRead = opened.original?.let { OriginalRead("original-${UUID.randomUUID()}", opened.ref, it.stamp) }
        this.originalRead = originalRead
        // originalRead is non-null only when opened.original is, which is why the non-null assertion
        // holds here.
        val photo = if (originalRead == null) emptyMap() else mapOf("original" to mapOf(
            "id" to originalRead.id,
            "size" to opened.original!!.stamp.first,
            "width" to opened.original.width,
            "height" to opened.original.height,
            "format" to opened.original.format,
        ))
        // Text formats and XLSX also receive the store's text memory budget.
        val budget = if (opened.format.kind == "text" || opened.format.name == "xlsx")
            mapOf("textMemoryBudgetBytes" to store.textMemoryBudgetBytes()) else emptyMap()
        return mapOf(
            "status" to "ok",
            "kind" to opened.format.kind,
            "format" to opened.format.name,
            "name" to opened.name,
            "readOnly" to !opened.writable,
            "sourceOnly" to sourceOnly,
        ) + (if (opened.reader) mapOf("reader" to true) else emptyMap()) + budget + photo + (
            opened.linked?.let { mapOf("linked" to true, "largeReadOnly" to true,
                "size" to it.first) } ?: if (opened.format.kind == "photo") photoPayload(opened.data)
            else mapOf("data" to Base64.getEncoder().encodeToString(opened.data))
        )
    }

    /** A direct range read of the original, only while a photo is granted. */
    suspend fun readOriginal(id: String, offset: Any?, length: Any?): Map<String, Any?> {
        // Both the id and a granted photo are required; anything else gets "no-file".
        val read = originalRead?.takeIf { it.id == id && grant?.format?.kind == "photo" }
            ?: return status("no-file")
        return readRange(read.ref, read.stamp, offset, length)
    }

    /** Reads a range of the linked file. */
    suspend fun readLinked(offset: Any?, length: Any?): Map<String, Any?> {
        val current = grant ?: return status("no-file")
        val expected = current.linked ?: return status("no-file")
        return readRange(current.ref, expected, offset, length)
    }

    private suspend fun readRange(
        ref: String,
        expected: Pair<Long, Long>,
        offsetValue: Any?,
        lengthValue: Any?,
    ): Map<String, Any?> {
        // Offsets are capped at the largest integer a JavaScript number holds exactly.
        val offset = wholeNumber(offsetValue, minOf(expected.first.toDouble(), 9.007199254740991E15))
            ?: return status("invalid-data")
        val length = wholeNumber(lengthValue) ?: return status("invalid-data")
        // An offset equal to the size is allowed and reads zero bytes; a length above 4194304 is
        // refused.
        if (offset !in 0..expected.first || length !in 0..4194304L) {
            return status("invalid-data")
        }
        // The count is clipped to the bytes remaining: size 10,000, offset 9,000, length 4,194,304
        // gives 1,000.
        val count = minOf(length, expected.first - offset).toInt()
        return withContext(io) {
            try {
                // A missing stamp is treated as a failed read rather than a change.
                val stamp = store.stamp(ref) ?: return@withContext status("read-failed")
                if (stamp != expected) return@withContext status("changed")
                val bytes = store.readAt(ref, offset, count)
                // A short read, or a stamp that moved during the read, reports "changed".
                if (bytes.size != count || store.stamp(ref) != expected) status("changed")
                else mapOf("status" to "ok",
                    "data" to Base64.getEncoder().encodeToString(bytes))
            } catch (error: IOException) {
                status("read-failed")
            } catch (error: SecurityException) {
                status("read-failed")
            }
        }
    }

    private suspend fun adoptMedia(ref: String): Map<String, Any?> {
        release()
        val result = media.add(ref)
        // A non-string status becomes "failed", and "missing" is reported as "read-failed".
        val status = result["status"] as? String ?: "failed"
        val out = mutableMapOf<String, Any?>(
            "status" to if (status == "missing") "read-failed" else status,
            "kind" to "video",
        )
        result["format"]?.let { out["format"] = it }
        if (status == "ok") {
            out["name"] = result["name"]
            out["media"] = result
            // Panels are notified of the new source address only after a successful add.
            sourceChanged?.invoke(panels.sourceAddress(ref))
        }
        return out
    }

    /** Shows the editor page for the given media ref. */
    fun launchMedia(ref: String) {
        launched = null
        launchedMedia = ref
        tab?.showInternalPage(InternalPage.EDITOR, "launch")
    }

    /*
     * Coordinates opening a file for the user: choosing or receiving it, reading it or playing vault
     * media, and holding the read result until the editor collects it. launch and openFromSystem share
     * the busy flag, so only one open runs at a time. Both route a Picked result either to launchRead,
     * which stores the Opened and shows the editor page, or to play. launchWebPdf stores a page's PDF
     * the same way. openLaunched is called afterwards and takes the pending item once.
     */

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
        val tab = tab ?: return status("failed")
        // A missing tab and a null from playMovie both give "failed".
        return tab.playMovie(ref) ?: status("failed")
    }

    /** Opens a file handed over from outside the browser UI: it is
     *  classified, then read and launched like a picked file, or played
     *  when it is vault media. */
    suspend fun openFromSystem(ref: String): Map<String, Any?> {
        if (busy) return status("busy")
        busy = true
        try {
            return when (val picked = classify(ref, plain = false)) {
                Picked.Cancelled -> status("cancelled")
                is Picked.Refused -> {
                    offered = null
                    picked.reason
                }
                is Picked.File -> launchRead(picked)
                is Picked.Media -> play(picked.ref)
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
            data = data,
            writable = false,
            reader = true,
            inMemory = true,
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

    /*
     * FileBroker keeps one current file granted from a DocumentStore and answers every request with a
     * status map instead of throwing. open, openOffered and reload read a file and pass the result to
     * adopt. save writes base64 content back to the granted ref, but first compares the file on disk
     * with the sha256 recorded in the grant. A busy flag spans each read or write, so a call that
     * overlaps another returns "busy".
     */

    suspend fun open(confirmed: Boolean, filter: String, active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        // Without activation, an unconfirmed call is refused before the picker runs.
        if (!active && !confirmed) return status("needs-user-action")
        busy = true
        try {
            val plain = filter == "plain"
            // The "plain" filter becomes an empty filter with the plain flag set; any other filter
            // is passed on unchanged.
            val picked = pickForOpening(if (plain) "" else filter, plain)
            return when (picked) {
                Picked.Cancelled -> status("cancelled")
                is Picked.Refused -> picked.reason
                is Picked.Media -> adoptMedia(picked.ref)
                is Picked.File -> when (val opened = read(picked.ref, picked.name, picked.format)) {
                    is Opened -> adopt(opened)
                    else -> opened as Map<String, Any?>
                }
            }
        } finally {
            busy = false
        }
    }

    suspend fun openOffered(page: InternalPage, active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        val offered = offered
        val plain = formats.named("plain")
        if (offered == null || plain == null) return status("nothing-offered")
        if (!active) return status("needs-user-action")
        busy = true
        try {
            // The offer is cleared before reading, so even a failed read uses it up and a second
            // call gets "nothing-offered".
            this.offered = null
            return when (val opened = read(offered.first, offered.second, plain)) {
                is Opened -> if (page == InternalPage.NEWTAB) {
                    launched = opened
                    tab?.showInternalPage(InternalPage.EDITOR, "launch")
                    status("ok")
                } else {
                    adopt(opened)
                }
                else -> opened as Map<String, Any?>
            }
        } finally {
            busy = false
        }
    }

    /** Re-reads the current file from memory or from its source. */
    suspend fun reload(): Map<String, Any?> {
        if (busy) return status("busy")
        val current = grant ?: return status("no-file")
        // An in-memory copy is adopted at once without touching the store, so this path never sets
        // busy.
        current.memory?.let {
            return adopt(Opened(current.ref, current.name, current.format, it, false, inMemory = true))
        }
        busy = true
        try {
            // The name is fetched again from the store in case it changed, falling back to the
            // granted name when the store returns null.
            val name = store.name(current.ref) ?: current.name
            // Re-detect the format from the current name.
            val format = formats.forFileName(name) ?: current.format
            return when (val opened = read(current.ref, name, format)) {
                is Opened -> adopt(opened)
                else -> opened as Map<String, Any?>
            }
        } finally {
            busy = false
        }
    }

    /** Decodes base64 data for [format], or returns null if it is not valid for it. */
    private fun decode(base64Any: Any?, format: CabinFormat, allowEmpty: Boolean = true): ByteArray? {
        val base64 = base64Any as? String ?: return null
        // Every 4 base64 characters decode to at most 3 bytes, so maxBytes 10 allows (12 / 3) * 4
        // = 16 characters; longer input is refused without decoding.
        if (format.name == "xlsx" && base64.length > (format.maxBytes + 2) / 3 * 4) return null // decode-bomb guard
        val bytes = try {
            Base64.getDecoder().decode(base64)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // Size is checked again after decoding because only xlsx gets the length guard; the bytes
        // must also pass contentMatches.
        if (bytes.size > format.maxBytes) return null
        if (!allowEmpty && bytes.isEmpty()) return null
        if (!CabinFormats.contentMatches(format, bytes)) return null
        return bytes
    }

    suspend fun save(base64Any: Any?): Map<String, Any?> {
        if (busy) return status("busy")
        val current = grant ?: return status("no-file")
        if (current.sourceOnly) return status("source-only")
        val bytes = decode(base64Any, current.format) ?: return status("invalid-data")
        busy = true
        try {
            val outcome = withContext(io) {
                try {
                    if (!store.exists(current.ref)) return@withContext "missing"
                    if (current.format.name == "xlsx" && !store.isWritable(current.ref)) return@withContext "source-only"
                    val onDisk = store.read(current.ref, if (current.format.name == "xlsx") current.format.maxBytes else Long.MAX_VALUE)
                    // If the file changed after it was read, its hash differs from the grant and
                    // nothing is written.
                    if (CabinFormats.sha256(onDisk) != current.sha256) return@withContext "conflict"
                    store.write(current.ref, bytes)
                    "ok"
                } catch (_: IOException) {
                    "write-failed"
                } catch (_: SecurityException) {
                    "write-failed"
                }
            }
            if (outcome != "ok") return status(outcome)
            // The hash is updated only if the grant was not replaced during the write, so the next
            // save compares against the bytes just written.
            if (grant === current) grant = current.copy(sha256 = CabinFormats.sha256(bytes))
            return mapOf("status" to "ok", "kind" to current.format.kind, "format" to current.format.name, "name" to current.name)
        } finally {
            busy = false
        }
    }

    /*
     * Runs Save As and CSV export for the current document through the save picker and remembers the
     * file that Save As last wrote as a grant. Each public call checks the busy flag first, then
     * validates the format and base64 data, and only then asks for a user gesture. The grant shapes
     * later filename suggestions and decides whether CSV export is allowed. Every picker call sets
     * busy and clears it in a finally block, so an overlapping call answers "busy". Success returns a
     * map with status "ok" and the written name.
     */

    /** The filename an export / save-as actually writes, for the dialog's suggestion. */
    fun suggestedName(format: CabinFormat, exporting: Boolean, suffix: String = ""): String {
        val base = grant?.let { current ->
            if (!exporting && current.format.kind != format.kind) return@let null
            // Strips whatever finalExtension returns, measured by its length.
            var stem = current.name.dropLast(finalExtension(current.name).length)
            if (TabLabel.isIdentifier(current.name)) stem = TabLabel.fileKindOfFormat(current.format.kind)
            if (suffix.isNotEmpty()) stem += suffix
            else if (current.sourceOnly && current.format == format) stem += " (edited)"
            stem
        } ?: "Untitled"
        // Empty when the format lists no extensions.
        var ext = format.extensions.firstOrNull().orEmpty()
        if (!exporting && format.kind == "text") {
            // Save As: keep a grant's real extension, or teach the dialog the right
            // one for a text format that keeps its own name.
            ext = if (grant?.format?.kind == "text") finalExtension(grant!!.name)
                  else if (format.keepsOwnName) ".txt" else ext
        }
        return base + ext
    }

    /**
     * Picker failures of these two types become failures; a null success means the picker was
     * dismissed.
     */
    private suspend fun write(title: String, name: String, bytes: ByteArray): Result<String?> = try {
        Result.success(panels.saveFile(title, name, bytes))
    } catch (e: IOException) {
        Result.failure(e)
    } catch (e: SecurityException) {
        Result.failure(e)
    }

    /**
     * Save As: validates the format and data, then writes through the save picker. An xlsx save
     * backed by a workbook grant that is distinct or source-only goes through
     * [FilePanels.saveNewWorkbook] with the same-file guard instead.
     */
    suspend fun saveAs(
        formatName: Any?, base64: Any?, active: Boolean, distinct: Boolean = false,
    ): Map<String, Any?> {
        // Busy is answered before validation, and bad data is answered before the gesture check.
        if (busy) return status("busy")
        val format = (formatName as? String)?.let { formats.named(it) }
            ?: return status("invalid-data")
        if (CabinFormats.kindsNotServed.contains(format.kind)) return status("invalid-data")
        // Among source-only formats, only pdf may be saved.
        if (format.sourceOnly && format.kind != "pdf") return status("invalid-data")
        val bytes = decode(base64, format) ?: return status("invalid-data")
        if (!active) return status("needs-user-action")
        // Set only after every check has passed; the finally below clears it on every return,
        // including those inside the catch blocks.
        busy = true
        try {
            val current = grant
            var suggested = suggestedName(format, exporting = false)
            val written: Result<String?> = if (format.name == "xlsx" && current != null && (distinct || current.sourceOnly)) {
                // Keeps the new workbook from reusing the grant's name: "Budget.xlsx" becomes
                // "Budget (edited).xlsx" by dropping five characters.
                if (suggested == current.name) suggested = suggested.dropLast(5) + " (edited).xlsx"
                try {
                    Result.success(panels.saveNewWorkbook(suggested, bytes, current.ref))
                } catch (e: SameFileException) {
                    return status("same-file")
                } catch (e: IOException) {
                    return status("write-failed")
                } catch (e: SecurityException) {
                    return status("write-failed")
                }
            } else {
                write("Save As", suggested, bytes)
            }
            if (written.isFailure) return status("write-failed")
            // A cancelled picker leaves the old grant in place.
            val key = written.getOrNull() ?: return status("cancelled")
            // This fallback is computed while the old grant is still set.
            val name = store.name(key) ?: suggestedName(format, exporting = false)
            // The written file becomes the new grant.
            grant = Grant(key, name, format, CabinFormats.sha256(bytes), false)
            return mapOf("status" to "ok", "kind" to format.kind, "format" to format.name, "name" to name)
        } finally {
            busy = false
        }
    }

    /**
     * One export through the save picker. A dismissed picker answers "cancelled"; a failed
     * write answers "write-failed".
     */
    private suspend fun export(
        format: CabinFormat, bytes: ByteArray, title: String, suffix: String = "",
        active: Boolean,
    ): Map<String, Any?> {
        // No busy check here; the calling entry point already made it.
        if (!active) return status("needs-user-action")
        busy = true
        try {
            val name = suggestedName(format, exporting = true, suffix = suffix)
            val written = write(title, name, bytes)
            if (written.isFailure) return status("write-failed")
            val key = written.getOrNull() ?: return status("cancelled")
            val actual = store.name(key)
            return mapOf("status" to "ok", "format" to format.name, "name" to (actual ?: name))
        } finally {
            busy = false
        }
    }

    /**
     * Export to CSV: only when there is no grant or the grant is a workbook.
     * Busy answers before the format is looked up or a dialog opens.
     */
    suspend fun exportCsv(base64: Any?, active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        val current = grant
        // A non-workbook grant is refused before the data is decoded.
        if (current != null && current.format.kind != "xlsx") return status("not-a-workbook")
        val format = formats.named("csv") ?: return status("invalid-data")
        val bytes = decode(base64, format) ?: return status("invalid-data")
        // Export never changes the grant.
        return export(format, bytes, "Export as CSV", active = active)
    }

    /*
     * Exports granted documents and images as new files. Each public method first refuses while `busy`
     * is set, then checks the kind of the current `grant`. It then looks up a format by name in
     * `formats` and decodes the base64 payload against that format. Most methods finish through
     * `export`, but gallery saves go through `store` and media exports go through `media`. Every
     * outcome is a map with a "status" key, and failures come back as short status strings rather than
     * exceptions.
     */

    /**
     * Saves a page range of the granted PDF, with the suffix showing the range: 0 to 0 gives "
     * (pages)", 3 to 3 gives " (page 3)", and 2 to 5 gives " (pages 2-5)".
     */
    suspend fun exportPages(
        base64: Any?,
        from: Any?,
        to: Any?,
        active: Boolean,
    ): Map<String, Any?> {
        if (busy) return status("busy")
        if (grant?.format?.kind != "pdf") return status("not-a-pdf")
        val pdf = formats.named("pdf") ?: return status("invalid-data")
        val data = decode(base64, pdf, allowEmpty = false) ?: return status("invalid-data")
        val first  = wholeNumber(from) ?: return status("invalid-data")
        val last = wholeNumber(to) ?: return status("invalid-data")
        // A first page of 0 means every page, so it is valid only with a last page of 0; for
        // example 0 to 4 is rejected. Negative, reversed and over-100,000 ranges also fail.
        if (first < 0 || last < first || last > 100_000 || first == 0L && last != 0L) return status("invalid-data")
        val suffix = when (first) {
            0L -> " (pages)"
            last -> " (page $first)"
            else -> " (pages $first-$last)"
        }
        return export(pdf, data, "Save Pages As", suffix, active)
    }

    // Saves a derived copy: a DOCX batch result, or a filled, searchable or redacted PDF.
    suspend fun exportCopy(base64: Any?, what: Any?, active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        // Batch DOCX kinds are handled before the PDF grant test, so they work with no grant or a
        // DOCX grant, but only during active user action.
        if (what is String && what in setOf("merged", "restricted", "envelope", "labels", "letters")) {
            if (!active || (grant != null && grant!!.format.kind != "docx")) return status("unavailable")
            val docx = formats.named("docx") ?: return status("invalid-data")
            val document = decode(base64, docx, allowEmpty = false) ?: return status("invalid-data")
            // The decoded bytes must also match DOCX content, not merely decode.
            if (!CabinFormats.contentMatches(docx, document)) return status("wrong-content")
            // Only "letters" changes the format, saving as a ".zip" named "letters"; other batch
            // kinds keep the plain DOCX format.
            val batch = if (what == "letters") docx.copy(
                name = "letters",
                extensions = listOf(".zip")
            ) else docx
            return export(batch, document, "Save Document Copy", " ($what)", active)
        }
        if (grant?.format?.kind != "pdf") return status("not-a-pdf")
        // Any other value of `what`, including null or non-strings, finds no suffix and yields
        // "invalid-data".
        val suffix = mapOf("filled" to " (filled)", "searchable" to " (searchable)", "redacted" to " (redacted)")[what]
        val pdf = formats.named("pdf")
        if (suffix == null || pdf == null) return status("invalid-data")
        val data = decode(base64, pdf, allowEmpty = false) ?: return status("invalid-data")
        val filledCopy = what == "filled"
        return export(
            pdf, data,
            if (filledCopy) "Download Filled PDF" else "Save Copy As",
            suffix, active,
        )
    }

    // Exports a JPEG, PNG or WebP image, either through the regular save path or into the photo gallery.
    suspend fun exportImage(
        formatName: Any?,
        base64: Any?,
        active: Boolean,
        toLibrary: Boolean = false,
    ): Map<String, Any?> {
        if (busy) return status("busy")
        if (grant != null && grant!!.format.kind != "photo") return status("not-a-photo")
        val name = formatName as? String
        if (name == null || name !in setOf("jpg", "png", "webp")) return status("invalid-data")
        val photoFormat = formats.named(name) ?: return status("invalid-data")
        val data = decode(base64, photoFormat, false) ?: return status("invalid-data")
        if (!toLibrary) return export(photoFormat, data, "Export Image", active = active)
        if (!active) return status("needs-user-action")
        // Save into the photo gallery; any write failure becomes a write-failed result.
        val suggested = suggestedName(photoFormat, true)
        // Builds the gallery MIME type: "jpg" maps to "image/jpeg", while "png" becomes
        // "image/png".
        val mime = if (name == "jpg") "image/jpeg" else "image/$name"
        // `busy` is held only for the gallery write, and `finally` clears it on success and on
        // both caught failures.
        busy = true
        try {
            val saved = store.savePhotoToGallery(suggested, mime, data)
            // Falls back to the suggested name when the store reports no name for the saved item.
            return mapOf("status" to "ok", "format" to name, "name" to (store.name(saved) ?: suggested))
        } catch (e: IOException) {
            return status("write-failed")
        } catch (e: RuntimeException) {
            return status("write-failed")
        } finally {
            busy = false
        }
    }

    suspend fun exportDiagramImage(base64: Any?, active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        if (grant != null && grant!!.format.kind != "diagram") return status("not-a-diagram")
        val png = formats.named("png") ?: return status("invalid-data")
        val data = decode(base64, png, allowEmpty = false) ?: return status("invalid-data")
        val result = export(png, data, "Export Image", active = active)
        // On success, only "status" and "name" are passed back, dropping any other keys from
        // `export`.
        return if (result["status"] == "ok") mapOf("status" to "ok", "name" to result["name"]) else result
    }

    // Starts a media export, suggesting the granted document's name without its final extension.
    suspend fun mediaExportBegin(
        what: Any?,
        format: Any?,
        active: Boolean,
        to: Any? = null,
    ): Map<String, Any?> {
        if (busy) return status("busy")
        // Removes as many trailing characters as `finalExtension` returns for the granted name;
        // with no grant the stem is null.
        val stem = grant?.name?.let { it.dropLast(finalExtension(it).length) }
        return media.exportBegin(what, format, stem, active, to)
    }

    /*
     * Lets the user pick a file through a panel, identifies its format by name, reads it within a byte
     * limit on the io dispatcher, checks its content and returns a status map with the bytes as
     * base64. pickPicture is the public entry and checks the shared busy flag, which pickOnce sets
     * while a panel is open and clears in finally. Handled failures come back as status strings rather
     * than exceptions.
     */

    // ------------------------------------------------------------------
    // Picker states. Every one maps to a status the page can key on.
    // ------------------------------------------------------------------

    private suspend fun pickOnce(
        title: String,
        listed: List<CabinFormat>,
        maxBytes: Long? = null,
        active: Boolean,
    ): Map<String, Any?> {
        // Without a user gesture no panel opens and busy is left as it was.
        if (!active) return status("needs-user-action")
        busy = true
        try {
            // The panel filter is the union of extensions from every listed format.
            val extensions = listed.flatMap { it.extensions }
            val uri = panels.pickFile(title, extensions)
                ?: return status("cancelled")

            // Identify by name, then by magic bytes. A DBF has no signature, so it
            // is recognised the other way round: by extension plus a plausible
            // header.
            val name = store.name(uri)
            // With no name from the store, resolved stays null and the result is unsupported-type.
            val byName = name?.let { formats.forFileName(it) }
            val resolved = if (name != null &&
                listed.any { it.name == "dbf" } &&
                name.endsWith(".dbf", ignoreCase = true)
            ) {
                // A .dbf is given no magic bytes, so it is recognised by its
                // extension, then checked by its header before it is trusted.
                listed.firstOrNull { it.name == "dbf" } ?: byName
            } else {
                byName
            }

            val format = resolved
                ?: return status("unsupported-type")
            // Refuse a format this picker was not asked for even if it resolves.
            if (format !in listed) return status("unsupported-type")

            // The caller's limit can only lower the format's own, e.g. 2_000_000 against 5_000_000
            // gives 2_000_000; a null maxBytes uses the format's limit.
            val ceiling = minOf(maxBytes ?: format.maxBytes, format.maxBytes)
            val data = try {
                // Other exception types propagate, after finally has cleared busy.
                withContext(io) { store.read(uri, ceiling) }
            } catch (e: TooLargeException) {
                return status("too-large")
            } catch (e: IOException) {
                return status("read-failed")
            } catch (e: SecurityException) {
                return status("read-failed")
            }

            val matches = if (format.name == "dbf") {
                // A dbf passes with at least 33 bytes and a first byte of 0x03 or 0x04.
                data.size >= 33 &&
                    (data[0].toInt() == 0x03 || data[0].toInt() == 0x04)
            } else {
                CabinFormats.contentMatches(format, data)
            }
            if (!matches) return status("wrong-content")

            return mapOf(
                "status" to "ok",
                "format" to format.name,
                // The picked content crosses as base64.
                "data" to Base64.getEncoder().encodeToString(data),
            )
        } finally {
            // Runs on every exit, early returns included, so later picks are not refused as busy.
            busy = false
        }
    }

    /** Read a picture for embedding. */
    suspend fun pickPicture(active: Boolean): Map<String, Any?> {
        // Checked before pickOnce sets busy, so a call while a panel is open returns busy without
        // opening another.
        if (busy) return status("busy")
        val images = formats.formats.filter { it.isInsertablePicture }
        return pickOnce("Insert Picture", images,
            formats.limits.insertedPictureBytes, active)
    }

    /*
     * Gates file import and inspection requests behind three checks shared by the entry points: an
     * active host tab in front, a busy flag that allows one picker at a time, and the current grant,
     * whose format kind limits which imports are offered. Each entry point answers with a map whose
     * "status" key names the outcome, and hands the actual picking to pickOnce or to the tab.
     * inspectMacros reads the chosen file itself on the io dispatcher. It returns the bytes as Base64
     * only when their leading bytes match the type the extension claims.
     */

    companion object {
        fun status(value: String): Map<String, Any?> = mapOf("status" to value)

        private fun finalExtension(name: String): String {
            val dot = name.lastIndexOf('.')
            return if (dot <= 0) "" else name.substring(dot)
        }

        /**
         * Accepts only a Number whose double value is finite, integral and no larger in magnitude
         * than maxAbsolute; for example 3.0 gives 3, 2.5 gives null, and 2e9 gives null under the
         * default bound, as does any non-number.
         */
        fun wholeNumber(value: Any?, maxAbsolute: Double = 1e9): Long? {
            val number = value as? Number ?: return null
            val decimal = number.toDouble()
            if (decimal.isNaN() || decimal.isInfinite() || decimal != floor(decimal)) return null
            if (abs(decimal) > maxAbsolute) return null
            return decimal.toLong()
        }
    }

    suspend fun inspectMacros(active: Boolean): Map<String, Any?> {
        // Without a tab this reports "needs-user-action", while importWeb reports "unavailable" in
        // the same case.
        val activeTab = tab ?: return status("needs-user-action")
        if (!active || !activeTab.isInFront) return status("needs-user-action")
        if (busy) return status("busy")
        busy = true
        return try {
            val extensions = listOf(".docm", ".dotm", ".xlsm", ".xltm", ".xlam", ".xlsb", ".xls")
            val ref = panels.pickFile("Inspect VBA source", extensions) ?: return status("cancelled")
            // Lower-cases the text after the last dot and puts the dot back, so "Plan.XLSM" gives
            // ".xlsm"; a missing name or a name with no dot gives ".", which matches no listed
            // extension.
            val ext = "." + (store.name(ref) ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (!extensions.any { it == ext }) return status("unsupported-type")
            val bytes = withContext(io) {
                store.read(ref, 33_554_432L)
            }
            // Legacy .xls files are OLE compound files; the other types are ZIP packages.
            val expected = if (ext == ".xls") {
                listOf(0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1)
            } else {
                listOf(0x50, 0x4b, 0x03, 0x04)
            }
            // Each file byte is masked to 0..255 before the comparison because Kotlin bytes are
            // signed; a file shorter than the expected signature fails.
            val magicMatches = bytes.size >= expected.size &&
                expected.indices.all { bytes[it].toInt() and 0xff == expected[it] }
            if (!magicMatches) return status("wrong-content")
            mapOf(
                "status" to "ok",
                "data" to Base64.getEncoder().encodeToString(bytes),
            )
        } catch (e: IOException) {
            status("read-failed")
        } catch (e: SecurityException) {
            status("read-failed")
        } finally {
            busy = false
        }
    }

    suspend fun importWeb(
        url: String,
        sheet: String,
        range: String,
        refresh: Boolean,
        active: Boolean,
    ): Map<String, Any?> {
        val activeTab = tab ?: return status("unavailable")
        if (!active || !activeTab.isInFront) return status("needs-user-action")
        if (busy) return status("busy")
        // With no grant the workbook check is skipped and the tab receives "Unsaved workbook" as
        // the name.
        grant?.let {
            if (it.format.name != "xlsx") return status("not-a-workbook")
        }
        busy = true
        return try {
            activeTab.worksheetWeb(url, sheet, range, refresh, grant?.name ?: "Unsaved workbook")
        } finally {
            busy = false
        }
    }

    suspend fun officeSource(name: String?, active: Boolean): Map<String, Any?> {
        if (!active) return status("needs-user-action")
        if (tab?.isInFront != true) return status("needs-user-action")
        if (busy) return status("busy")
        return when (name) {
            "dbf" -> {
                // A dBASE table is offered when there is no grant or the grant holds a workbook
                // kind; its picker format is built here instead of being looked up in formats.
                val current = grant
                if (current != null && current.format.kind != "xlsx") {
                    status("unsupported-type")
                } else {
                    pickOnce(
                        "Import dBASE table",
                        listOf(
                            CabinFormat(
                                "dbf",
                                "xlsx",
                                listOf(".dbf"),
                                8_388_608L,
                                "dBASE table",
                                true,
                            ),
                        ),
                        active = active,
                    )
                }
            }
            "xlsx", "docx" -> {
                // A name that formats does not know ends the call with "unsupported-type", and so
                // does a grant whose kind differs from the requested format's kind.
                val format = formats.named(name)
                    ?: return status("unsupported-type")
                val current = grant
                if (current != null && current.format.kind != format.kind) {
                    status("unsupported-type")
                } else {
                    pickOnce(
                        if (name == "docx") "Compare with document" else "Import workbook values",
                        listOf(format),
                        active = active,
                    )
                }
            }
            else -> status("unsupported-type")
        }
    }

    suspend fun pickCsv(active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        // CSV import is refused only when a grant exists with a kind other than xlsx or docx.
        grant?.let {
            if (it.format.kind !in setOf("xlsx", "docx")) return status("unsupported-type")
        }
        return pickOnce("Import CSV", formats.formats.filter(CabinFormat::isCsv), active = active)
    }

    suspend fun pickPdf(active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        // Also refuses when no grant exists, since a null kind differs from "pdf".
        if (grant?.format?.kind != "pdf") return status("not-a-pdf")
        return pickOnce("Insert Pages", formats.formats.filter { it.name == "pdf" }, active = active)
    }
}

/**
 * Builds a refusal map carrying the given reason as its status, with the format's kind and name.
 */
private fun refuse(format: CabinFormat, reason: String) =
    mapOf("status" to reason, "kind" to format.kind, "format" to format.name)
