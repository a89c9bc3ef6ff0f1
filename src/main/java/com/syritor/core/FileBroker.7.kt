/*
 * Exports granted documents and images as new files. Each public method first refuses while `busy`
 * is set, then checks the kind of the current `grant`. It then looks up a format by name in
 * `formats` and decodes the base64 payload against that format. Most methods finish through
 * `export`, but gallery saves go through `store` and media exports go through `media`. Every
 * outcome is a map with a "status" key, and failures come back as short status strings rather than
 * exceptions.
 */
package com.syritor.core

import java.io.IOException

class FileBroker(
    private val formats: CabinFormats,
    private val store: DocumentStore,
    private val media: MediaFiles,
) {
    // True while an operation holds the broker; other requests are refused as "busy".
    private var busy: Boolean = false
    // The document currently granted, if any.
    private var grant: Grant? = null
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
                preferredName = "letters",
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
            val opened = store.savePhotoToGallery(suggested, mime, data)
            // Falls back to the suggested name when the store reports no name for the saved item.
            return mapOf("status" to "ok", "format" to name, "name" to (store.name(opened) ?: suggested))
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

}
