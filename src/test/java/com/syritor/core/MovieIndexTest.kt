/*
 * Builds MP4 files in memory from size-prefixed boxes. It checks that MovieIndex.tracks reads each
 * track's picture flag and coding name, and the file offset of a dvcC box. It also checks that
 * tracks returns null once a box's size is corrupted.
 */
package com.syritor.core

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MovieIndexTest {
    /**
     * Each box is a 4-byte big-endian size that counts its 8-byte header, then the 4-character
     * type, the payload and the children; for example, a free box with a 5-byte payload is 13
     * bytes.
     */
    private fun box(type: String, vararg children: ByteArray, payload: ByteArray = ByteArray(0)): ByteArray {
        val body = ByteArrayOutputStream().apply { write(payload); children.forEach(::write) }.toByteArray()
        return ByteArrayOutputStream().apply {
            val size = body.size + 8
            write(byteArrayOf((size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte()))
            write(type.toByteArray(Charsets.ISO_8859_1))
            write(body)
        }.toByteArray()
    }

    private fun track(handler: String, coding: String, vararg extra: ByteArray): ByteArray {
        // The fixed fields of the sample entry come before its child boxes: 78 bytes for video and
        // 20 for other tracks.
        val prefix = ByteArray(if (handler == "vide") 78 else 20)
        val entry = box(coding, *extra, payload = prefix)
        // The stsd payload is 4 bytes of version and flags, then an entry count of 1.
        val stsd = box("stsd", entry, payload = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 1))
        // The handler type sits 8 bytes into the hdlr payload and is followed by 12 zero bytes.
        val hdlr = box("hdlr", payload = ByteArray(8) + handler.toByteArray() + ByteArray(12))
        return box("trak", box("mdia", hdlr, box("minf", box("stbl", stsd))))
    }

    @Test
    fun tracksAreReadFromTheIndexWithTheirDolbyVisionBox() {
        val ftyp = box("ftyp", payload = "isom".toByteArray())
        // The third trak is empty and does not appear in the result.
        val moov = box("moov", track("vide", "hvc1", box("dvcC", payload = ByteArray(24))), track("soun", "mp4a"), box("trak"))
        val file = ftyp + box("free", payload = ByteArray(5)) + moov
        val store = Fixture.Store().apply { put("movie", "movie.mp4", file) }
        val tracks = MovieIndex.tracks(store, "movie")!!
        assertEquals(listOf(true, false), tracks.map { it.picture })
        assertEquals(listOf("hvc1", "mp4a"), tracks.map { it.coding })
        val dolby = tracks[0].dolbyVisionAt!!
        // dolbyVisionAt points at the dvcC type field, which lies 4 bytes past that box's size
        // field.
        assertEquals("dvcC", String(file, dolby.toInt(), 4, Charsets.ISO_8859_1))
        assertNull(tracks[1].dolbyVisionAt)
        // A box that claims more than its file holds ends the walk.
        store.files["movie"]!!.data = file.copyOf().also { it[ftyp.size + 3] = 0x7f }
        // Byte ftyp.size + 3 is the low byte of the free box's size.
        assertNull(MovieIndex.tracks(store, "movie"))
    }
}
