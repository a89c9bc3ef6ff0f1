/*
 * Works the editor's media bridge on a Phone showing the editor page. Reads take the import's id
 * with an offset and a length and come from the picked file in place. The test shows that
 * appending to that file afterwards makes reads answer changed. Export collects written bytes
 * until finish saves them to the picked target.
 */
package com.syritor

import com.syritor.core.InternalPage
import java.util.Base64
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor's media: files picked, attached again by their sealed links, read in slices, and a video exported. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val phone = Phone().apply { show(InternalPage.EDITOR) }
    private val sound = "RIFF\u0024\u0000\u0000\u0000WAVEfmt sound data".toByteArray()

    @Test
    fun mediaIsImportedAttachedAndReadWithoutACopy() {
        val ref = phone.file("song.wav", sound)
        val item = phone.callPicking(ref, "cabinMedia.import", false).getJSONArray("items").getJSONObject(0)
        assertEquals("song.wav", item.getString("name"))
        assertEquals("audio", item.getString("type"))
        assertEquals(sound.size, item.getInt("size"))
        // Offset 4 with length 4 gives the four bytes that follow RIFF.
        val slice = phone.call("cabinMedia.read", item.getInt(""), 4, 4)
        assertEquals("\u0024\u0000\u0000\u0000", String(Base64.getDecoder().decode(slice.getString("data"))))
        val again = phone.call("cabinMedia.attach", JSONArray(listOf(item.getString("link")))).getJSONArray("items").getJSONObject(0)
        assertEquals("song.wav", again.getString("name"))
        // A link that import did not issue is refused as unsupported-type.
        assertEquals("unsupported-type", phone.call("cabinMedia.attach", JSONArray(listOf("forged"))).getJSONArray("items").getJSONObject(0).getString("status"))
        // After one byte is appended to the file, the next read answers changed.
        java.io.File(android.net.Uri.parse(ref).path!!).appendBytes(ByteArray(1))
        assertEquals("changed", phone.call("cabinMedia.read", item.getInt(""), 0, 4).getString("status"))
    }

    @Test
    fun aVideoIsExportedThroughTheSavePanel() {
        // Export runs in order: begin, one 64-byte write, then finish, which writes to the picked
        // target and reports 64 bytes. After finish, a further write answers no-export.
        phone.call("cabinMedia.exportBegin", "video", "")
        val movie = ByteArray(64).also { "\u0000\u0000\u0000\u0020ftypisom".toByteArray().copyInto(it) }
        assertEquals("ok", phone.call("cabinMedia.exportWrite", Base64.getEncoder().encodeToString(movie)).getString("status"))
        val target = phone.file("movie", ByteArray(0))
        val finished = phone.callPicking(target, "cabinMedia.exportFinish")
        assertEquals(64, finished.getInt("bytes"))
        assertEquals(movie.toList(), phone.fileBytes(target).toList())
        assertEquals("no-export", phone.call("cabinMedia.exportWrite", "AA==").getString("status"))
    }
}
