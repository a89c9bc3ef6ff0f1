/*
 * Finds the `moov` box by walking the top-level box headers of a stored file and reads its payload
 * in bounded chunks. It then descends trak, mdia, hdlr, minf, stbl and stsd with the shared boxes
 * scanner. In any walk, a size below its header length or past the parent's end stops the walk, so
 * malformed input yields fewer tracks or null.
 */
package com.syritor.core

import java.io.IOException

/**
 * Reads the tracks of an MP4 `moov` box: whether each is a picture or sound
 * track, the coding of its first sample entry, and the offset of any Dolby
 * Vision configuration box.
 *
 * Every size field is untrusted input, so every bound is explicit.
 */
object MovieIndex {

    /** One elementary stream. [dolbyVisionAt] is the file offset of the type
     *  field of a Dolby Vision configuration box, when one is present. */
    data class Track(
        val picture: Boolean,
        val coding: String,
        val dolbyVisionAt: Long? = null,
    )

    // Most top-level boxes scanned while looking for `moov`.
    private const val MAX_TOP_BOXES = 4096

    /** Largest `moov` payload read from a container. */
    const val MAX_INDEX_BYTES = 33_554_432L

    /**
     * Tracks come back in box order; a trak missing a required child box, or with another handler,
     * is dropped rather than failing the whole list.
     */
    fun tracks(moov: ByteArray, base: Long = 0): List<Track> =
        boxes(moov, 0, moov.size).filter { it.name == "trak" }.mapNotNull { trak ->
            val mdia = boxes(moov, trak.start, trak.end).firstOrNull { it.name == "mdia" }
                ?: return@mapNotNull null
            val inMdia = boxes(moov, mdia.start, mdia.end)
            // hdlr: version/flags(4), pre_defined(4), handler_type(4).
            val hdlr = inMdia.firstOrNull { it.name == "hdlr" } ?: return@mapNotNull null
            // The handler type sits at payload bytes 8 to 11, so a shorter payload can't hold one.
            if (hdlr.end - hdlr.start < 12) return@mapNotNull null
            val handler = name(moov, hdlr.start + 8)
            if (handler != "vide" && handler != "soun") return@mapNotNull null

            val stbl = inMdia.firstOrNull { it.name == "minf" }
                ?.let { boxes(moov, it.start, it.end).firstOrNull { box -> box.name == "stbl" } }
                ?: return@mapNotNull null
            val stsd = boxes(moov, stbl.start, stbl.end).firstOrNull { it.name == "stsd" }
                ?: return@mapNotNull null
            // A sample description table with no entries cannot name a coding.
            if (stsd.end - stsd.start < 16 || u32(moov, stsd.start + 4) < 1) return@mapNotNull null

            // The first sample entry follows the version/flags and entry count;
            // its own box header gives its size.
            val entryStart = stsd.start + 8
            // entryEnd is a Long taken from an unchecked 32-bit size, so it may lie past stsd; the
            // check below guards its only use.
            val entryEnd = entryStart + u32(moov, entryStart)
            // Visual sample entries carry a 78-byte prefix after their 8-byte
            // header, before their child boxes.
            val dolbyAt = if (handler == "vide" && entryEnd <= stsd.end) {
                val childAt = entryStart + 86
                // An entry shorter than its fixed prefix has no room for child boxes.
                if (childAt <= entryEnd) {
                    boxes(moov, childAt, entryEnd.toInt())
                        .firstOrNull { it.name in DOLBY_BOXES }
                        ?.let { base + it.start - 4 }
                } else null
            } else null

            Track(picture = handler == "vide", coding = name(moov, entryStart + 4), dolbyVisionAt = dolbyAt)
        }

    /**
     * Finds the top-level `moov` box by reading box headers, then parses its
     * tracks. Null when the file can't be read or the box is missing,
     * malformed or too large.
     */
    fun tracks(store: DocumentStore, ref: String): List<Track>? {
        val length = store.size(ref) ?: return null
        var at = 0L
        var scanned = 0
        // Bounds the walk to MAX_TOP_BOXES headers, however small the boxes are.
        while (scanned++ < MAX_TOP_BOXES) {
            if (at + 8 > length) return null
            val head = try {
                // Sixteen bytes cover the longest header; fewer are read near the end of the file.
                store.readAt(ref, at, minOf(MAX_HEADER.toLong(), length - at).toInt())
            } catch (_: IOException) {
                return null
            } catch (_: SecurityException) {
                return null
            }
            if (head.size < 8) return null
            var header = 8
            var size = u32(head, 0)
            if (size == 1L) {
                if (head.size < MAX_HEADER) return null
                header = MAX_HEADER
                size = (u32(head, 8) shl 32) or u32(head, 12)
            } else if (size == 0L) {
                // Size 0 means the box runs to the end of the file.
                size = length - at
            }
            // Because size is at least the header length, at always advances.
            if (size < header || size > length - at) return null
            if (name(head, 4) == "moov") {
                val box = size - header
                if (box > MAX_INDEX_BYTES) return null
                val bytes = ByteArray(box.toInt())
                var read = 0
                while (read < bytes.size) {
                    val chunk = try {
                        // Reads in pieces of at most 4,194,304 bytes, continuing after what
                        // earlier reads returned.
                        store.readAt(ref, at + header + read, minOf(4_194_304, bytes.size - read))
                    } catch (_: IOException) {
                        return null
                    } catch (_: SecurityException) {
                        return null
                    }
                    // An empty read would never advance read, so it ends the attempt.
                    if (chunk.isEmpty()) return null
                    chunk.copyInto(bytes, read)
                    read += chunk.size
                }
                // Passing the payload's file offset as base makes dolbyVisionAt a position in the
                // file rather than in bytes.
                return tracks(bytes, at + header)
            }
            at += size
        }
        return null
    }

    // Dolby Vision configuration box types.
    private val DOLBY_BOXES = setOf("dvcC", "dvvC", "dvwC")

    // Largest box header: 32-bit size + type + the 64-bit extended size.
    private const val MAX_HEADER = 16

    /**
     * Big-endian unsigned read: bytes 00 00 01 00 give 256. The caller must keep at+3 inside the
     * array.
     */
    private fun u32(bytes: ByteArray, at: Int): Long =
        ((bytes[at].toLong() and 0xFF) shl 24) or
            ((bytes[at + 1].toLong() and 0xFF) shl 16) or
            ((bytes[at + 2].toLong() and 0xFF) shl 8) or
            (bytes[at + 3].toLong() and 0xFF)

    /**
     * ISO-8859-1 maps each byte to one char, so any four bytes give a four-character name.
     */
    private fun name(bytes: ByteArray, at: Int): String = String(bytes, at, 4, Charsets.ISO_8859_1)

    private class Box(val name: String, val start: Int, val end: Int)

    private fun boxes(bytes: ByteArray, from: Int, to: Int): List<Box> {
        val result = mutableListOf<Box>()
        var at = from
        // Siblings are read in order starting at from, and the list stops at the first malformed
        // header.
        while (at + 8 <= to) {
            var size = u32(bytes, at)
            var header = 8
            if (size == 1L) {
                // A 64-bit size follows the type.
                if (at + MAX_HEADER > to) break
                header = MAX_HEADER
                size = (u32(bytes, at + 8) shl 32) or u32(bytes, at + 12)
            } else if (size == 0L) {
                // Size 0: the box runs to the end of its parent.
                size = (to - at).toLong()
            }
            // size counts its own header; a box that overruns its parent ends the scan.
            if (size < header || size > to - at) break
            // size fits in an Int here because it was checked against to minus at.
            result += Box(name(bytes, at + 4), at + header, at + size.toInt())
            at += size.toInt()
        }
        return result
    }
}
