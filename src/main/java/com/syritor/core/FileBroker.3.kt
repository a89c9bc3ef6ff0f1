/*
 * Holds at most one granted file and answers panel requests with maps whose "status" key reports
 * the outcome. adopt records the grant with a SHA-256 of its bytes, then returns the content
 * inline as Base64, as a staged photo transfer, or as linked-file metadata. Later reads
 * (decodeGrantedHeic, readPhotoChunk, readOriginal, readLinked) check the current grant, transfer
 * or original id before touching the store. Store access runs on the io dispatcher. Range reads
 * compare the file stamp before and after reading, so a file that changes underneath reports
 * "changed".
 */
package com.syritor.core

import java.io.IOException
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Brokers the granted file between the panels and the document store.
 */
class FileBroker(
    private val panels: FilePanels,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** The currently granted file. Null until something opens. */
    private var grant: Grant? = null

    /**
     * launchMedia always clears launched when it records launchedMedia.
     */
    private var launched: Opened? = null
    private var launchedMedia: String? = null

    /**
     * Only one staged transfer exists at a time: photoPayload replaces it, adopt clears it and
     * reading the final chunk clears it.
     */
    private var photoTransfer: PhotoTransfer? = null

    /**
     * stamp.first is used as the file size when readRange bounds offsets and lengths.
     */
    private class OriginalRead(val id: String, val ref: String, val stamp: Pair<Long, Long>)
    private var originalRead: OriginalRead? = null
    private val media = MediaFiles()

    private var sourceChanged: ((String) -> Unit)? = null
    private var tab: HostTabActions? = null

    /** Stamp and dimensions of a photo's original file. */
    class OriginalPhoto(
        val stamp: Pair<Long, Long>,
        val width: Int,
        val height: Int,
        val format: String,
    )

    /** Decodes the granted HEIC, and only while that grant remains. */
    suspend fun decodeGrantedHeic(): Map<String, Any> {
        /**
         * Only a granted file whose format is named "heic" can be decoded.
         */
        val g = grant ?: return status("no-file")
        if (g.format.name != "heic") return status("wrong-content")
        val bitmap = try {
            withContext(io) {
                val bytes = store.read(g.ref, g.format.maxBytes)
                // A hash that differs from the one taken at grant time yields null, which is
                // reported as "unavailable".
                if (CabinFormats.sha256(bytes) != g.sha256) return@withContext null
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
        if (grant !== g) return status("unavailable")
        return bitmap?.let { status("ok") + photoPayload(it) } ?: status("unavailable")
    }

    /** Small photos go inline; larger ones are staged for chunked reads. */
    private fun photoPayload(bytes: ByteArray): Map<String, Any> {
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
    fun readPhotoChunk(id: String, offset: Int): Map<String, Any> {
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
    private fun adopt(o: Opened): Map<String, Any> {
        // Drops any transfer staged for the previous file before the new grant is made.
        photoTransfer = null
        // Linked files, source-only formats and read-only XLSX are marked source-only.
        val sourceOnly = o.linked != null ||
            o.format.sourceOnly || (o.format.name == "xlsx" && !o.writable)
        // The stored hash lets decodeGrantedHeic check the bytes later; the data is kept only when
        // the file is held in memory.
        setGrant(Grant(o.ref, o.name, o.format, CabinFormats.sha256(o.data), sourceOnly,
            if (o.inMemory) o.data else null, o.linked))
        media.drop()
        // A fresh random id on every adopt means ids handed out for earlier files no longer match
        // in readOriginal.
        val originalRead = o.original?.let { OriginalRead("original-${UUID.randomUUID()}", o.ref, it.stamp) }
        this.originalRead = originalRead
        // originalRead is non-null only when o.original is, which is why the non-null assertion
        // holds here.
        val photo = if (originalRead == null) emptyMap() else mapOf("original" to mapOf(
            "id" to originalRead.id,
            "size" to o.original!!.stamp.first,
            "width" to o.original.width,
            "height" to o.original.height,
            "format" to o.original.format,
        ))
        // Text formats and XLSX also receive the store's text memory budget.
        val budget = if (o.format.kind == "text" || o.format.name == "xlsx")
            mapOf("textMemoryBudgetBytes" to store.textMemoryBudgetBytes()) else emptyMap()
        return mapOf(
            "status" to "ok",
            "kind" to o.format.kind,
            "format" to o.format.name,
            "name" to o.name,
            "readOnly" to !o.writable,
            "sourceOnly" to sourceOnly,
        ) + (if (o.reader) mapOf("reader" to true) else emptyMap()) + budget + photo + (
            o.linked?.let { mapOf("linked" to true, "largeReadOnly" to true,
                "size" to it.first) } ?: if (o.format.kind == "photo") photoPayload(o.data)
            else mapOf("data" to Base64.getEncoder().encodeToString(o.data))
        )
    }

    /** A direct range read of the original, only while a photo is granted. */
    suspend fun readOriginal(id: String, offset: Any?, length: Any?): Map<String, Any> {
        // Both the id and a granted photo are required; anything else gets "no-file".
        val read = originalRead?.takeIf { it.id == id && grant?.format?.kind == "photo" }
            ?: return status("no-file")
        return readRange(read.ref, read.stamp, offset, length)
    }

    /** Reads a range of the linked file. */
    suspend fun readLinked(offset: Any?, length: Any?): Map<String, Any> {
        val g = grant ?: return status("no-file")
        val expected = g.linked ?: return status("no-file")
        return readRange(g.ref, expected, offset, length)
    }

    private suspend fun readRange(
        ref: String,
        expected: Pair<Long, Long>,
        offsetValue: Any?,
        lengthValue: Any?,
    ): Map<String, Any> {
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

}

/**
 * Builds a refusal map carrying the given reason as its status, with the format's kind and name.
 */
private fun readRefuse(format: CabinFormat, reason: String) =
    mapOf("status" to reason, "kind" to format.kind, "format" to format.name)
