/*
 * Runs Save As and CSV export for the current document through the save picker and remembers the
 * file that Save As last wrote as a grant. Each public call checks the busy flag first, then
 * validates the format and base64 data, and only then asks for a user gesture. The grant shapes
 * later filename suggestions and decides whether CSV export is allowed. Every picker call sets
 * busy and clears it in a finally block, so an overlapping call answers "busy". Success returns a
 * map with status "ok" and the written name.
 */
package com.syritor.core

import java.io.IOException

/**
 * File save-as and export orchestration.
 *
 * A caller without a user gesture passes `active = false` and is answered `needs-user-action`
 * before any dialog is shown.
 */
class FileBroker(
    private val formats: CabinFormats,
    private val panels: FilePanels,
    private val store: DocumentStore,
) {
    /**
     * Only saveAs assigns this, after a successful write; it stays null until then.
     */
    private var grant: Grant? = null
    private var busy = false

    /** The filename an export / save-as actually writes, for the dialog's suggestion. */
    fun suggestedName(format: CabinFormat, exporting: Boolean, suffix: String = ""): String {
        val base = grant?.let { g ->
            if (!exporting && g.format.kind != format.kind) return@let null
            // Strips whatever finalExtension returns, measured by its length.
            var nm = g.name.dropLast(g.name.finalExtension().length)
            if (TabLabel.isIdentifier(g.name)) nm = TabLabel.fileKindOfFormat(g.format.kind)
            if (suffix.isNotEmpty()) nm += suffix
            else if (g.sourceOnly && g.format == format) nm += " (edited)"
            nm
        } ?: "Untitled"
        // Empty when the format lists no extensions.
        var ext = format.extensions.firstOrNull().orEmpty()
        if (!exporting && format.kind == "text") {
            // Save As: keep a grant's real extension, or teach the dialog the right
            // one for a text format that keeps its own name.
            ext = if (grant?.format?.kind == "text") grant!!.name.finalExtension()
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
            val g = grant
            var suggested = suggestedName(format, exporting = false)
            val r: Result<String?> = if (format.name == "xlsx" && g != null && (distinct || g.sourceOnly)) {
                // Keeps the new workbook from reusing the grant's name: "Budget.xlsx" becomes
                // "Budget (edited).xlsx" by dropping five characters.
                if (suggested == g.name) suggested = suggested.dropLast(5) + " (edited).xlsx"
                try {
                    Result.success(panels.saveNewWorkbook(suggested, bytes, g.ref))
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
            if (r.isFailure) return status("write-failed")
            // A cancelled picker leaves the old grant in place.
            val key = r.getOrNull() ?: return status("cancelled")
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
            val r = write(title, name, bytes)
            if (r.isFailure) return status("write-failed")
            val key = r.getOrNull() ?: return status("cancelled")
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
        val g = grant
        // A non-workbook grant is refused before the data is decoded.
        if (g != null && g.format.kind != "xlsx") return status("not-a-workbook")
        val format = formats.named("csv") ?: return status("invalid-data")
        val bytes = decode(base64, format) ?: return status("invalid-data")
        // Export never changes the grant.
        return export(format, bytes, "Export as CSV", active = active)
    }

}
