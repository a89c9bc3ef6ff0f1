/*
 * Lets the user pick a file through a panel, identifies its format by name, reads it within a byte
 * limit on the io dispatcher, checks its content and returns a status map with the bytes as
 * base64. pickPicture is the public entry and checks the shared busy flag, which pickOnce sets
 * while a panel is open and clears in finally. Handled failures come back as status strings rather
 * than exceptions.
 */
package com.syritor.core

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// The picker flow asks the user for a file, checks its type and content, and
// returns a status map.
class FileBroker(
    private val formats: CabinFormats,
    private val panels: FilePanels,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher,
) {

    /** At most one panel is open at a time. */
    private var busy = false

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

}
