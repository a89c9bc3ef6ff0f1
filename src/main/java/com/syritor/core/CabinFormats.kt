/*
 * Reads the staged formats.json: every format Cabin opens, with its kind, extensions, byte limit,
 * description and whether it is source-only, and the byte limits the bridge holds pages to. The
 * companion proves a format from a file's leading bytes, hashes grants, and names the media types
 * that the system pickers take.
 */
package com.syritor.core

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/** The formats and limits the staged pages were built for. */
class CabinFormats(json: String) {
    /** Byte limits of what pages hand over: inserted pictures, PDFs, linked files, new-tab text. */
    class Limits(
        val insertedPictureBytes: Long,
        val pdfBytes: Long,
        val linkedFileBytes: Long,
        val newTabInputBytes: Long,
    )

    val formats: List<CabinFormat>
    val limits: Limits

    init {
        val root = JSONObject(json)
        val listed = root.getJSONArray("formats")
        formats = List(listed.length()) { index ->
            val entry = listed.getJSONObject(index)
            val extensions = entry.getJSONArray("extensions")
            CabinFormat(
                entry.getString("name"),
                entry.getString("kind"),
                List(extensions.length()) { extensions.getString(it).lowercase(Locale.ROOT) },
                entry.getLong("maxBytes"),
                entry.getString("description"),
                entry.optBoolean("sourceOnly"),
            )
        }
        val bounds = root.getJSONObject("limits")
        limits = Limits(
            bounds.getLong("insertedPictureBytes"),
            bounds.getLong("pdfBytes"),
            bounds.getLong("linkedFileBytes"),
            bounds.getLong("newTabInputBytes"),
        )
    }

    fun named(name: String): CabinFormat? = formats.firstOrNull { it.name == name }

    /** The format whose extensions hold the name's last one, ".DOCX" as ".docx"; none without a dot. */
    fun forFileName(fileName: String): CabinFormat? {
        val dot = fileName.lastIndexOf('.')
        if (dot <= 0) return null
        val extension = fileName.substring(dot).lowercase(Locale.ROOT)
        return formats.firstOrNull { extension in it.extensions }
    }

    fun ofKind(kind: String): List<CabinFormat> = formats.filter { it.kind == kind }

    companion object {
        /** Apple's documents are listed so that they are named, but this edition opens none. */
        val kindsNotServed = setOf("apple")

        private val zip = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
        private val compound = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())
        private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
        private val matroska = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())
        private val heifBrands = setOf("heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "msf1")

        /** Whether [bytes] starts with the ASCII text [ascii]. */
        fun starts(bytes: ByteArray, ascii: String): Boolean = startsWith(bytes, ascii.toByteArray(Charsets.US_ASCII))

        private fun startsWith(bytes: ByteArray, head: ByteArray, at: Int = 0): Boolean =
            bytes.size >= at + head.size && head.indices.all { bytes[at + it] == head[it] }

        /**
         * Whether the leading bytes prove [format]: its signature for binary formats, and no NUL
         * in the first 8 KiB for text. Four bytes are enough for the Office formats, which are ZIP
         * packages.
         */
        fun contentMatches(format: CabinFormat, bytes: ByteArray): Boolean = when (format.name) {
            "pdf" -> starts(bytes, "%PDF-")
            "png" -> startsWith(bytes, png)
            "jpg" -> startsWith(bytes, jpeg)
            "webp" -> starts(bytes, "RIFF") && startsWith(bytes, "WEBP".toByteArray(), 8)
            "heic" -> startsWith(bytes, "ftyp".toByteArray(), 4) && bytes.size >= 12 &&
                String(bytes, 8, 4, Charsets.US_ASCII) in heifBrands
            "xls" -> startsWith(bytes, compound)
            "mp4", "mov" -> startsWith(bytes, "ftyp".toByteArray(), 4)
            "webm", "mkv" -> startsWith(bytes, matroska)
            else -> if (format.kind == "text" || format.isCsv || format.kind == "diagram") {
                bytes.asSequence().take(8192).none { it == 0.toByte() }
            } else {
                startsWith(bytes, zip)
            }
        }

        /** The status a file gets when its bytes are not its format. */
        fun wrongContentStatus(format: CabinFormat): String =
            if (format.kind == "text") "not-text" else "wrong-content"

        /** Lowercase hexadecimal SHA-256 of [bytes]. */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private val mediaTypes = mapOf(
            ".pdf" to "application/pdf",
            ".docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            ".docm" to "application/vnd.ms-word.document.macroEnabled.12",
            ".dotm" to "application/vnd.ms-word.template.macroEnabled.12",
            ".xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            ".xlsm" to "application/vnd.ms-excel.sheet.macroEnabled.12",
            ".xltm" to "application/vnd.ms-excel.template.macroEnabled.12",
            ".xlam" to "application/vnd.ms-excel.addin.macroEnabled.12",
            ".xlsb" to "application/vnd.ms-excel.sheet.binary.macroEnabled.12",
            ".xls" to "application/vnd.ms-excel",
            ".pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            ".csv" to "text/csv",
            ".txt" to "text/plain",
            ".md" to "text/markdown",
            ".json" to "application/json",
            ".xml" to "text/xml",
            ".html" to "text/html",
            ".css" to "text/css",
            ".js" to "text/javascript",
            ".png" to "image/png",
            ".jpg" to "image/jpeg",
            ".jpeg" to "image/jpeg",
            ".webp" to "image/webp",
            ".heic" to "image/heic",
            ".heif" to "image/heif",
            ".mp4" to "video/mp4",
            ".m4v" to "video/x-m4v",
            ".mov" to "video/quicktime",
            ".webm" to "video/webm",
            ".mkv" to "video/x-matroska",
            ".avi" to "video/x-msvideo",
            ".wav" to "audio/wav",
            ".flac" to "audio/flac",
            ".ogg" to "audio/ogg",
            ".zip" to "application/zip",
        )

        /** The media type of an extension such as ".pdf"; "" and unknown ones are octet streams. */
        fun mediaType(extension: String): String =
            mediaTypes[extension.lowercase(Locale.ROOT)] ?: "application/octet-stream"

        /** The media types a picker filters on for [extensions], each once. */
        fun pickerMediaTypes(extensions: List<String>): List<String> = extensions.map(::mediaType).distinct()
    }
}
