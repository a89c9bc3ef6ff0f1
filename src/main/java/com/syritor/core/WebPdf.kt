/*
 * Judges web responses by their mime type and Content-Disposition header to decide whether to
 * divert them as PDFs. It also builds the file name for a diverted download: fileName reads the
 * header, nameFromAddress reads the address, and both routes end in name, which neutralises path
 * separators and ensures a ".pdf" ending.
 */
package com.syritor.core

import java.net.URLDecoder

/**
 * Deciding which web responses are PDFs, and taking the name a download offers.
 *
 * A site can send any mime type it likes, so this only decides whether to buffer a
 * response and divert it.
 */
public object WebPdf {
    public const val MOST_KEPT_BYTES: Long = 134217728L
    public const val MOST_REDIRECTS: Int = 10

    private val pdfTypes = setOf("application/pdf", "text/pdf", "application/x-pdf")

    /** Whether a response mime type claims to be a PDF. Decides the diversion, not the bytes. */
    public fun isPdf(mimeType: String?): Boolean {
        // Parameters and case are dropped, so "Application/PDF; charset=x" counts as
        // "application/pdf".
        val type = mimeType?.substringBefore(';')?.trim()?.lowercase() ?: return false
        return type in pdfTypes
    }

    /**
     * Whether a `Content-Disposition` header offers the response as a download rather
     * than to display inline. A presence check; it decides that a response whose mime
     * type is not a PDF may still be diverted when the server serves it as a file.
     */
    public fun isAttachment(contentDisposition: String?): Boolean {
        val disposition = contentDisposition?.trim()?.lowercase() ?: return false
        return disposition.startsWith("attachment")
    }

    /**
     * The filename a downloaded response is offered under: the suggested name, guarded
     * the way a file should never arrive — a traversal sent in a response header cannot
     * escape the downloads directory — and given the `.pdf` the file claims to be.
     */
    public fun name(suggested: String?): String {
        // Every separator becomes "_", so "../x" yields ".._x.pdf" and no path can be formed. Only
        // "." or ".." on its own could still name a directory, and those are replaced.
        var name = suggested.orEmpty()
            .replace('/', '_')
            .replace(':', '_')
            .replace('\\', '_')
            .trim()
        if (name.isEmpty() || name == "." || name == "..") name = "document"
        // The check ignores case, so "Report.PDF" is kept as it is.
        return if (name.lowercase().endsWith(".pdf")) name else "$name.pdf"
    }

    /** The filename a `Content-Disposition` header names: the UTF-8 form first, then quoted, then bare. */
    public fun fileName(contentDisposition: String?): String? {
        if (contentDisposition == null) return null
        // The filename* form wins. "+" is escaped first so a literal plus survives decoding
        // instead of becoming a space. A failed or empty decode returns null at once, without
        // trying the other forms.
        Regex("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").find(contentDisposition)?.let { match ->
            return try {
                URLDecoder.decode(match.groupValues[1].trim().replace("+", "%2B"), "UTF-8").ifEmpty { null }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        // An empty quoted name also ends the search with null.
        Regex("filename\\s*=\\s*\"([^\"]*)\"").find(contentDisposition)?.let { match ->
            return match.groupValues[1].ifEmpty { null }
        }
        Regex("filename\\s*=\\s*([^;]+)").find(contentDisposition)?.let { match ->
            val value = match.groupValues[1].trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }

    /** The filename taken from the last path segment of an address, decoded where it can be. */
    public fun nameFromAddress(url: String): String {
        var last = url.substringBefore('#')
            .substringBefore('?')
            .substringAfter("://", "")
            .substringAfter('/', "")
            .substringAfterLast('/')
        try {
            // Decoding happens before name, so an encoded slash is still replaced. A bad escape
            // leaves the raw segment in place.
            last = URLDecoder.decode(last.replace("+", "%2B"), "UTF-8")
        } catch (e: IllegalArgumentException) {
        }
        return name(last)
    }
}
