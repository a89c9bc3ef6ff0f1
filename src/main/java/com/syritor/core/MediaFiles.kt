package com.syritor.core

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The media bridge: lets a page play local video, audio and images the user chose, while the page
 * itself holds no file access.
 *
 * Attached files are read live in bounded slices through [DocumentStore]; nothing is copied. The
 * links handed to the page are sealed with AES-GCM under a key stored in [KeyValues], or under a
 * key that lives only for this session when [isPrivate] is true or [keys] is null.
 *
 * The bridge also writes video exports through [ExportSink], one at a time.
 */
class MediaFiles(
    private val store: DocumentStore,
    private val panels: FilePanels,
    private val keys: KeyValues?,
    private val exportDir: File,
    /** Dispatcher for all file and sink work. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Whether the profile is private; read each time a key is needed. */
    var isPrivate: () -> Boolean = { false }
    private val assets = mutableMapOf<Int, Asset>()
    private var nextId = 1
    private var busy = false
    private var export: ExportSink? = null

    /** The link key used when no stored key is used. */
    private var sessionKey: ByteArray? = null
    private fun key(): ByteArray {
        if (isPrivate() || keys == null) {
            return sessionKey ?: freshKey().also { sessionKey = it }
        }
        val stored = keys.text(KEY_NAME)?.let {
            try { Base64.getDecoder().decode(it) } catch (_: IllegalArgumentException) { null }
        }
        if (stored != null && stored.size == 32) return stored
        val fresh = freshKey()
        keys.setText(KEY_NAME, Base64.getEncoder().encodeToString(fresh))
        return fresh
    }

    /** One attached file: its ref and the size recorded when it was granted. */
    private class Asset(val ref: String, val size: Long)

    /** The outcome of probing one candidate ref. */
    internal class Probe(
        var status: String,
        val name: String? = null,
        var ref: String? = null,
        val size: Long = 0,
        val type: String = "",
        val format: String = "",
        val link: String = "",
    )

    /** What a suffix stands for: the format its head must match and its media type. */
    class MediaType(val format: String, val type: String)

    /** How many assets are attached to this page. */
    val count get() = assets.size

    /** Whether anything still points at [ref]. */
    fun uses(ref: String) = assets.values.any { it.ref == ref }

    /** Drop everything and cancel anything in flight: a reload starts empty. */
    fun drop() {
        assets.clear()
        exportCancel()
        busy = false
    }

    /** Full wire shape of one probe outcome, registering the asset under a fresh id when it took. */
    private fun register(probes: List<Probe>): List<Map<String, Any?>> = probes.map { probe ->
        if (probe.status == "" && assets.count() >= MAX_ASSETS) probe.status = "too-many"
        buildMap {
            put("status", probe.status)
            if (probe.name != null) put("name", probe.name)
            val ref = probe.ref
            if (probe.status == "" && ref != null) {
                val id = nextId++
                assets[id] = Asset(ref, probe.size)
                put("", id)
                put("size", probe.size)
                put("type", probe.type)
                put("format", probe.format)
                put("link", probe.link)
            }
        }
    }

    /**
     * Probe one file by ref and attach it when it passes: one bounded header read through
     * [DocumentStore.readAt] catches a wrong suffix and proves that the ref can be read. No bytes
     * are copied; the file stays where it is.
     */
    suspend fun add(ref: String): Map<String, Any?> {
        val k = key()
        val probe = withContext(io) { probe(ref, k) }
        return register(listOf(probe))[0]
    }

    /**
     * Ask the system's file panel for media, copy nothing, and attach the files that come back.
     * Without a user action nothing happens.
     */
    suspend fun importPicked(many: Boolean, active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        if (!active) return status("needs-user-action")
        busy = true
        return try {
            val name =
                if (many) "Add Media" else "Locate Media"
            val refs = panels.pickFiles(name, TYPES.keys.sorted(), many).take(MAX_ASSETS)
            if (refs.isEmpty()) {
                status("cancelled")
            } else {
                val k = key()
                val probes = withContext(io) {
                    refs.map { ref ->
                        val name = store.name(ref)
                        when {
                            name == null -> Probe("unsupported-type")
                            else -> probe(ref, k)
                        }
                    }
                }
                mapOf("status" to "", "items" to register(probes))
            }
        } finally {
            busy = false
        }
    }

    /**
     * Turn links handed back by the page into grants. A link this profile did not seal opens
     * nothing. The rest go through the same health check as a picked file, so the grant only
     * answers for something that resolves, reads and looks like its type.
     */
    suspend fun attach(links: Any?): Map<String, Any?> {
        if (busy) return status("busy")
        val list = links as? List<*> ?: return status("invalid-data")
        if (list.size > MAX_ASSETS || list.any { it !is String }) return status("invalid-data")
        busy = true
        return try {
            val k = key()
            val probes = withContext(io) {
                list.map { link ->
                    val ref = unseal(link as String, k)
                    // The same health check as everywhere else: a link is a promise that would
                    // otherwise first be kept at play time.
                    if (ref == null) Probe("unsupported-type") else probe(ref, k)
                }
            }
            mapOf("status" to "", "items" to register(probes))
        } finally {
            busy = false
        }
    }

    /**
     * One bounded slice, read live through the still-held document grant. There is no stored copy;
     * losing the grant ends the asset, and so does the file changing size.
     */
    suspend fun read(id: Any?, offset: Any?, length: Any?): Map<String, Any?> {
        val index = wholeNumber(id) ?: return status("invalid-data")
        val asset = assets[index.toInt()] ?: return status("invalid-data")
        val from = wholeNumber(offset) ?: return status("invalid-data")
        val most = wholeNumber(length) ?: return status("invalid-data")
        if (from < 0 || from > asset.size || most < 0 || most > MAX_READ_BYTES) {
            return status("invalid-data")
        }
        // Never ask past the end; a length that runs off the end is clipped to what is there.
        val want = minOf(most, asset.size - from).toInt()
        return withContext(io) {
            try {
                // The size recorded at grant time must still hold; a file of another size is not
                // the file that was granted.
                val now = store.size(asset.ref)
                if (now != asset.size) return@withContext status("changed")
                val slice = store.readAt(asset.ref, from, want)
                // A short read means the file changed between the size check and the read.
                if (slice.size != want) return@withContext status("changed")
                mapOf("status" to "", "data" to Base64.getEncoder().encodeToString(slice))
            } catch (_: IOException) {
                status("read-failed")
            } catch (_: SecurityException) {
                status("read-failed")
            }
        }
    }

    /**
     * Open an export, one at a time and only on a user action. With [to] "library" the format must
     * be one the gallery accepts; otherwise the answer is a typed refusal.
     */
    suspend fun exportBegin(
        what: Any?,
        format: Any?,
        stem: String?,
        active: Boolean,
        to: Any? = null,
    ): Map<String, Any?> {
        if (what !is String) return status("invalid-data")
        val kind = format as? String ?: ""
        if (kind !in EXPORT_FORMATS) return status("unsupported-type")
        if (busy || export != null) return status("busy")
        if (!active) return status("needs-user-action")
        if (to != null) {
            if (to != "library") return status("invalid-data")
            if (!LIBRARY_FORMATS.containsKey(kind)) return status("library-format")
        }
        val name = (stem ?: "Untitled video") + (if (what == "short") " (short)" else "") + "." + kind
        // Busy while the sink opens, so a second begin meanwhile is refused.
        busy = true
        val sink = try { withContext(io) { ExportSink.begin(exportDir, name, kind) } } finally { busy = false }
            ?: return status("write-failed")
        export = sink
        return mapOf("status" to "", "name" to sink.name, "freeBytes" to sink.freeBytes)
    }

    /** Base64 export data from the page, decoded when it is non-empty and within [MAX_WRITE_BYTES]. */
    private fun decode(base64: Any?): ByteArray? {
        val s = base64 as? String ?: return null
        if (s.length > (MAX_WRITE_BYTES.toLong() + 2) / 3 * 4) return null
        val bytes = try {
            Base64.getDecoder().decode(s)
        } catch (_: IllegalArgumentException) {
            return null
        }
        if (bytes.isEmpty() || bytes.size > MAX_WRITE_BYTES) return null
        return bytes
    }

    suspend fun exportWrite(base64: Any?): Map<String, Any?> {
        val sink = export ?: return status("no-export")
        val bytes = decode(base64) ?: return status("invalid-data")
        return status(withContext(io) { sink.write(bytes) })
    }

    /** Overwrite bytes already written at [offset], for containers that patch their header at the end. */
    suspend fun exportPatch(offset: Any?, base64: Any?): Map<String, Any?> {
        val sink = export ?: return status("no-export")
        val bytes = decode(base64) ?: return status("invalid-data")
        val at = wholeNumber(offset) ?: return status("invalid-data")
        if (at < 0 || at > MAX_FILE_BYTES) return status("invalid-data")
        return status(withContext(io) { sink.patch(at, bytes) })
    }

    /**
     * Finish the export and move it where [to] says: "library" saves it to the gallery when its
     * format has a gallery type; otherwise the system's save panel is offered.
     */
    suspend fun exportFinish(to: Any? = null): Map<String, Any?> {
        val sink = export ?: return status("no-export")
        val target = when (to) {
            null, "files" -> "files"
            "library" -> "library"
            else -> return exportEnded(sink, status("invalid-data"))
        }
        val bytes = withContext(io) { sink.finish() }
            ?: return exportEnded(sink, status("write-failed"))
        busy = true
        return try {
            when (target) {
                "library" -> {
                    val mime = LIBRARY_FORMATS[sink.format]
                        ?: return exportEnded(sink, status("library-format"))
                    try {
                        val ref = store.saveMovieToGallery(sink.name, mime, sink.file)
                        exportEnded(sink, mapOf("status" to "", "name" to (store.name(ref) ?: sink.name),
                            "bytes" to bytes, "" to "library"))
                    } catch (_: SecurityException) {
                        status("library-denied")
                    } catch (_: IOException) { status("library-failed") } catch (_: RuntimeException) { status("library-failed")}
                }
                else -> {
                    // Once handed to the panel the sink is spent, whatever the panel answers.
                    export = null
                    val saved = panels.saveFileFrom("Export Video", sink.name, sink.file) { ref -> uses(ref) }
                    if (saved == null) status("cancelled")
                    else mapOf("status" to "", "name" to (store.name(saved) ?: sink.name), "bytes" to bytes)
                }
            }
        } catch (_: SameFileException) {
            status("same-file")
        } catch (_: IOException) { status("write-failed") } catch (_: SecurityException) { status("write-failed")}
        finally {
            busy = false
            // A sink this finish released is discarded, whatever the panel answered.
            if (export == null) withContext(io) { sink.cancel() }
        }
    }

    /** Spend a sink the bridge no longer owns — or never will — and pass the verdict on. */
    private suspend fun exportEnded(sink: ExportSink, verdict: Map<String, Any?>): Map<String, Any?> {
        export = null
        withContext(io) { sink.cancel() }
        return verdict
    }

    /** Release a sink without a verdict: a drop, a teardown, a reload. */
    fun exportCancel() {
        val sink = export ?: return
        export = null
        sink.cancel()
    }

    /** Document names are bare names; one carrying a path counts as no name at all. */
    internal fun probe(ref: String, key: ByteArray): Probe {
        val name = store.name(ref)?.takeIf { it.isNotEmpty() && '/' !in it }
        if (name == null && !store.exists(ref)) return Probe("missing")
        val type = name?.let { typeOfFileName(it) } ?: return Probe("unsupported-type", name)
        val size = try {
            store.size(ref)
        } catch (_: SecurityException) {
            null
        } ?: return Probe(if (store.exists(ref)) "read-failed" else "missing", name)
        val limit = if (type.type == "image") MAX_IMAGE_BYTES else MAX_FILE_BYTES
        if (size > limit) return Probe("too-large", name)
        // A suffix is only a claim; the first bytes must prove the format.
        return try {
            val head = store.readAt(ref, 0, minOf(16L, size).toInt())
            if (!headMatches(type.format, head)) Probe("wrong-content", name)
            else Probe("", name, ref, size, type.type, type.format, seal(ref, key))
        } catch (_: IOException) { Probe("read-failed", name) } catch (_: SecurityException) { Probe("read-failed", name)}
    }

    companion object {
        /** Most assets one page may hold, and most files taken from one pick or attach. */
        const val MAX_ASSETS = 500

        /** Largest audio or video file accepted. */
        const val MAX_FILE_BYTES = 64L * 1024 * 1024 * 1024
        const val MAX_IMAGE_BYTES = 48L * 1024 * 1024

        /** The longest slice one read may ask for; a slice that runs past the end is clipped. */
        const val MAX_READ_BYTES = 4 * 1024 * 1024

        /** Largest decoded export write; it arrives over the bridge as base64. */
        const val MAX_WRITE_BYTES = 16 * 1024 * 1024
        const val MAX_LINK_CHARACTERS = 8190

        /** The name under which the link key is stored in [KeyValues]. */
        const val KEY_NAME = "cabin.media.linkKey"

        const val LINK_PREFIX = ""
        private val LINK_CONTEXT = "cabin-media-link-v1".toByteArray()
        val EXPORT_FORMATS = setOf("", "", "", "")
        val LIBRARY_FORMATS = mapOf("" to "video/mp4", "" to "")
        private val random = SecureRandom()

        private fun freshKey() = ByteArray(32).apply { random.nextBytes(this) }

        /** Nonce-prefixed AES-GCM so one device key can seal many links without reusing a nonce. The AAD binds the link to this protocol's label. */
        fun seal(ref: String, key: ByteArray): String {
            val nonce = ByteArray(12).also { random.nextBytes(it) }
            val sealed = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                cipher.updateAAD(LINK_CONTEXT)
                nonce + cipher.doFinal(ref.toByteArray())
            } catch (_: GeneralSecurityException) {
                return ""
            }
            val body = Base64.getUrlEncoder().withoutPadding().encodeToString(sealed)
            if (body.length > MAX_LINK_CHARACTERS) return ""
            return LINK_PREFIX + body
        }

        /** Opens a link made by [seal]; a foreign, tampered or malformed link gives null. */
        fun unseal(link: String, key: ByteArray): String? {
            if (!link.startsWith(LINK_PREFIX) || link.length > LINK_PREFIX.length + MAX_LINK_CHARACTERS)
                return null
            val body = link.substring(LINK_PREFIX.length)
            // URL-safe base64 only; everything else is rejected before the decoder is asked.
            if (body.isEmpty() || body.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }) return null
            return try {
                val sealed = Base64.getUrlDecoder().decode(body)
                // At least a nonce and a tag: anything shorter was not produced above.
                if (sealed.size < 12 + 16) return null
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(128, sealed, 0, 12),
                )
                cipher.updateAAD(LINK_CONTEXT)
                String(cipher.doFinal(sealed, 12, sealed.size - 12))
            } catch (_: IllegalArgumentException) {
                null // Not base64 at all: not something this profile wrapped, so nothing to open.
            } catch (_: GeneralSecurityException) {
                null
            }
        }

        /**
         * The closed table of accepted suffixes: an unknown suffix is refused whatever the name
         * says. Images are bounded far below the general ceiling (see [MAX_IMAGE_BYTES]).
         */
        val TYPES: Map<String, MediaType> = mapOf(
            "" to MediaType("", "video"),
            "" to MediaType("", "video"),
            "" to MediaType("", "video"),
            "" to MediaType("", "audio"),
            ".wav" to MediaType("wav", "audio"),
            "" to MediaType("", "audio"),
            ".flac" to MediaType("flac", "audio"),
            ".aiff" to MediaType("aiff", "audio"),
            "" to MediaType("aiff", "audio"),
            "" to MediaType("aiff", "audio"),
            ".ogg" to MediaType("ogg", "audio"),
            "" to MediaType("ogg", "audio"),
            ".opus" to MediaType("ogg", "audio"),
            "" to MediaType("", "audio"),
            "" to MediaType("", "video"),
            ".mkv" to MediaType("mkv", "video"),
            ".avi" to MediaType("avi", "video"),
            ".jpg" to MediaType("jpg", "image"),
            ".jpeg" to MediaType("jpg", "image"),
            ".png" to MediaType("png", "image"),
            "" to MediaType("", "image"),
        )

        fun typeOfFileName(name: String): MediaType? {
            val lower = name.lowercase()
            val dot = lower.lastIndexOf('.')
            if (dot <= 0) return null
            return TYPES[lower.substring(dot)]
        }

        /**
         * Magic bytes, not suffixes: the suffix was the claim being checked. Only the container
         * is proven, not the codec inside it.
         */
        fun headMatches(format: String, head: ByteArray): Boolean {
            fun startsWith(ascii: String) = matchesAt(head, 0, ascii.toByteArray(Charsets.US_ASCII))
            fun at(offset: Int, ascii: String) =
                matchesAt(head, offset, ascii.toByteArray(Charsets.US_ASCII))
            return when (format) {
                "mp3" -> startsWith("") ||
                    (head.size >= 4 && head[0] == 0xFF.toByte() &&
                        (head[1].toInt() and 0xE0) == 0xE0 &&
                        (head[1].toInt() and 0x18) != 0x08 &&
                        (head[1].toInt() and 0x06) == 0x02 &&
                        (head[2].toInt() and 0xF0) != 0xF0 &&
                        (head[2].toInt() and 0xF0) != 0x00 &&
                        (head[2].toInt() and 0x0C) != 0x0C)
                "aac" -> startsWith("") ||
                    (head.size >= 4 && head[0] == 0xFF.toByte() &&
                        (head[1].toInt() and 0xF6) == 0xF0)
                "flac" -> startsWith("") || startsWith("")
                "ogg" -> startsWith("OggS")
                "wav" -> startsWith("RIFF") && at(8, "WAVE")
                "aiff" -> startsWith("FORM") && (at(8, "AIFF") || at(8, ""))
                "avi" -> startsWith("RIFF") && at(8, "AVI ")
                // Opens by matching a box type at byte 4; besides "ftyp", older QuickTime files
                // may begin with "moov", "mdat", "free", "wide", "skip" or "pnot", so any of
                // those is accepted at the same offset.
                "mp4", "m4a", "mov" -> listOf("ftyp", "moov", "mdat", "free", "wide", "skip", "pnot")
                    .any { at(4, it) }
                "webm", "mkv" -> matchesAt(head, 0, byteArrayOf())
                "png" -> matchesAt(head, 0, byteArrayOf())
                "jpg" -> matchesAt(head, 0, byteArrayOf())
                "webp" -> startsWith("RIFF") && at(8, "")
                else -> false
            }
        }

        /**
         * Same header check for the player fallback path: accepted playable suffixes still need
         * their head tested before they are played. An empty answer means the file passed.
         */
        fun lookForPlaying(store: DocumentStore, ref: String): String {
            val name = store.name(ref)?.takeIf { it.isNotEmpty() && '/' !in it }
                ?: return "unsupported-type"
            val type = typeOfFileName(name)?.takeIf { it.type != "image" }
                ?: return "unsupported-type"
            val size = try {
                store.size(ref)
            } catch (_: SecurityException) {
                null
            } ?: return "read-failed"
            if (size > MAX_FILE_BYTES) return "too-large"
            return try {
                val head = store.readAt(ref, 0, minOf(16L, size).toInt())
                if (!headMatches(type.format, head)) "wrong-content" else ""
            } catch (_: IOException) {
                "read-failed"
            } catch (_: SecurityException) {
                "read-failed"
            }
        }

        fun startsAsExport(format: String, head: ByteArray) = when (format) {
            "", "" -> head.size >= 8 &&
                String(head, 4, 4, Charsets.US_ASCII) == "ftyp"
            else -> format in EXPORT_FORMATS && headMatches(format, head)
        }

        /** A page number as a Long, when it is whole and no larger in size than [MAX_FILE_BYTES]. */
        fun wholeNumber(value: Any?): Long? {
            val n = (value as? Number)?.toDouble() ?: return null
            if (n.isNaN() || n.isInfinite() || n != floor(n) || abs(n) > MAX_FILE_BYTES) return null
            return n.toLong()
        }

        private fun matchesAt(data: ByteArray, offset: Int, pattern: ByteArray): Boolean {
            if (data.size < offset + pattern.size) return false
            for (i in pattern.indices) if (data[offset + i] != pattern[i]) return false
            return true
        }

        private fun status(value: String) = mapOf("status" to value)
    }
}
