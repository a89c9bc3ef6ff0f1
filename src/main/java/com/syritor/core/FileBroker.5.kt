/*
 * FileBroker keeps one current file granted from a DocumentStore and answers every request with a
 * status map instead of throwing. open, openOffered and reload read a file and pass the result to
 * adopt. save writes base64 content back to the granted ref, but first compares the file on disk
 * with the sha256 recorded in the grant. A busy flag spans each read or write, so a call that
 * overlaps another returns "busy".
 */
package com.syritor.core

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class FileBroker(
    private val formats: CabinFormats,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher,
) {
    /**
     * Set only while a read or write is in progress and cleared in each finally block, so grant is
     * never changed by two calls at once.
     */
    private var busy = false
    private var grant: Grant? = null
    private var launched: Opened? = null
    /**
     * Holds a ref and a name, in that order, as read passes them; openOffered uses it only once.
     */
    private var offered: Pair<String, String>? = null
    private var tab: HostTabActions? = null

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
            return adopt(Opened(current.ref, current.name, current.format, it, false, fromMemory = true))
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
            if (grant === current) setGrant(current.copy(sha256 = CabinFormats.sha256(bytes)))
            return mapOf("status" to "ok", "kind" to current.format.kind, "format" to current.format.name, "name" to current.name)
        } finally {
            busy = false
        }
    }
}
