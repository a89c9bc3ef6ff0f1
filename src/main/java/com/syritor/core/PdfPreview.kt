/*
 * Keeps at most one PDF open, either from a single base64 string through load or from a streamed
 * load that runs loadBegin, then loadWrite and loadReuse pieces, then loadEnd. Every path ends in
 * adopt, which closes the drawer, checks the header and page count, and only then keeps the bytes.
 * The loaded flag and documentData change together, so render sees a document only after a
 * successful adopt. A streamed load lives in pending until loadEnd, unload, another loadBegin or
 * any invalid piece clears it.
 */
package com.syritor.core

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.floor

/**
 * Holds one PDF document at a time, loaded whole or streamed in pieces,
 * and renders its pages as PNG images within fixed size limits.
 */
class PdfPreview(limits: CabinFormats.Limits, private val drawer: PdfPageDrawer) {

    private val maxDocumentBytes = limits.pdfBytes
    /**
     * Taking the smaller limit means a streamed load can never build a document that load would
     * refuse for size.
     */
    private val maxLinkedBytes = minOf(limits.linkedFileBytes, limits.pdfBytes)
    private var loaded = false
    // Bytes of the open document, kept so that a later load can reuse ranges of them.
    private var documentData: ByteArray = ByteArray(0)
    /**
     * Null whenever no streamed load is in progress; loadWrite, loadReuse and loadEnd answer
     * "no-load" then.
     */
    private var pending: ByteArrayOutputStream? = null
    /**
     * The exact byte count that loadEnd requires the buffer to reach, neither fewer nor more.
     */
    private var pendingLength = 0L

    /**
     * Replaces the open document with [data]. The previous document is
     * closed first; [data] is kept only if it opens as a PDF with pages.
     */
    private fun adopt(data: ByteArray): String {
        // Clearing everything before checking the new bytes means a failed adopt also leaves the
        // previous document closed and forgotten.
        drawer.close()
        loaded = false
        documentData = ByteArray(0)
        if (!CabinFormats.starts(data, "%PDF-") || !drawer.open(data)) {
            drawer.close()
            return "failed"
        }
        // A file that opens but has no pages is refused, so render can rely on pageCount being at
        // least 1.
        if (drawer.pageCount < 1) {
            drawer.close()
            return "failed"
        }
        loaded = true
        documentData = data
        return "ok"
    }

    /**
     * Malformed base64 yields null instead of an exception, so callers report "invalid-data".
     */
    private fun decoded(base64: String): ByteArray? = try {
        Base64.getDecoder().decode(base64)
    } catch (_: IllegalArgumentException) {
        null
    }

    fun load(base64: String): String {
        val data = decoded(base64)
        // An empty string decodes to an empty array, which is refused here like bad base64.
        if (data == null || data.isEmpty() || data.size > maxDocumentBytes) return "invalid-data"
        return adopt(data)
    }

    /**
     * Streamed alternative to [load]: starts a buffer of exactly [length]
     * bytes, filled by [loadWrite] and [loadReuse] and adopted by [loadEnd].
     */
    fun loadBegin(length: Double): String {
        // The length must be a whole number, so 2.5 is refused, and it must lie between 1 and
        // maxLinkedBytes.
        if (length < 1 || length > maxLinkedBytes || length != floor(length)) return "invalid-data"
        pendingLength = length.toLong()
        // Starting a new buffer silently drops any earlier unfinished load.
        pending = ByteArrayOutputStream()
        return "ok"
    }

    fun loadWrite(base64: String): String {
        val buffer = pending ?: return "no-load"
        val piece = decoded(base64)
        if (piece == null || piece.isEmpty() || piece.size > MAX_LOAD_PIECE_BYTES ||
            buffer.size() + piece.size > pendingLength
        ) {
            // Any bad piece cancels the whole load, so the caller must begin again with loadBegin.
            pending = null
            return "invalid-data"
        }
        buffer.write(piece)
        return "ok"
    }

    /**
     * Appends a range of the open document's bytes to the pending load,
     * so identical content need not be sent again.
     */
    fun loadReuse(offset: Double, length: Double): String {
        val buffer = pending ?: return "no-load"
        // Ranges refer to the document open now: with 100 stored bytes, offset 90 and length 10
        // pass, but length 11 fails.
        val valid = offset >= 0 && length >= 1 && offset == floor(offset) && length == floor(length) &&
            offset + length <= documentData.size &&
            buffer.size() + length <= pendingLength
        if (!valid) {
            pending = null
            return "invalid-data"
        }
        // Both values fit in Int here, because offset plus length is at most documentData.size.
        buffer.write(documentData, offset.toInt(), length.toInt())
        return "ok"
    }

    fun loadEnd(): String {
        val buffer = pending ?: return "no-load"
        // The buffer is dropped before the size check, so a short load also ends the streamed
        // load.
        pending = null
        if (buffer.size().toLong() != pendingLength) return "invalid-data"
        // The reused ranges were already copied into the buffer, so adopt may drop documentData
        // without losing them.
        return adopt(buffer.toByteArray())
    }

    /**
     * Closes the document and drops its bytes and any begun load.
     */
    fun unload() {
        drawer.close()
        loaded = false
        documentData = ByteArray(0)
        pending = null
    }

    fun render(pageIndex: Int, width: Int, height: Int): Map<String, Any?> {
        if (!loaded) return mapOf("status" to "no-document")
        val pictureValid = width in 1..MAX_SIDE_PIXELS && height in 1..MAX_SIDE_PIXELS &&
            width.toLong() * height <= MAX_PICTURE_AREA
        if (!pictureValid) {
            return mapOf("status" to "invalid-size")
        }
        // The index is bounded before it reaches the engine: an
        // out-of-range page is a refused render, not a drawer error.
        if (pageIndex !in 0 until drawer.pageCount) return mapOf("status" to "render-failed")
        // A null result from the drawer becomes the same "render-failed" status as an out-of-range
        // page.
        val png = drawer.drawPng(pageIndex, width, height)
            ?: return mapOf("status" to "render-failed")
        return mapOf("status" to "ok", "png" to Base64.getEncoder().encodeToString(png))
    }

    companion object {
        const val MAX_SIDE_PIXELS = 8192
        const val MAX_PICTURE_AREA = 12_000_000L
        // Largest single piece accepted by loadWrite.
        const val MAX_LOAD_PIECE_BYTES = 16 * 1024 * 1024
    }
}
