/*
 * Checks that MediaFiles seals links under a 32-byte key and keeps that key in memory for the
 * profile. It also checks that ExportSink writes only within the bytes it already holds. Each test
 * builds its own memory, store and temporary directory.
 */
package com.syritor.core

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MediaFilesTest {
    /**
     * A fixed key, so the links sealed in a test can be unsealed again in the same test.
     */
    private val key = ByteArray(32) { it.toByte() }

    @Test
    fun sealedLinksOpenOnlyUnderTheirKeyAndUnchanged() {
        val link = MediaFiles.seal("content://media/1", key)
        assertEquals("content://media/1", MediaFiles.unseal(link, key))
        // Sealing the same link twice gives different text, yet both unseal to the same link.
        assertNotEquals(link, MediaFiles.seal("content://media/1", key))
        assertNull(MediaFiles.unseal(link, ByteArray(32)))
        // A changed last character, a different key, bad Base64 and empty text all unseal to null
        // rather than throwing.
        val tampered = link.dropLast(1) + if (link.last() == 'A') 'B' else 'A'
        assertNull(MediaFiles.unseal(tampered, key))
        assertNull(MediaFiles.unseal("not+base64/", key))
        assertNull(MediaFiles.unseal("", key))
    }

    @Test
    fun theStoredKeyServesEveryLinkOfTheProfile() = runBlocking {
        val memory = Memory()
        val exportDir = Files.createTempDirectory("exports").toFile()
        val files = MediaFiles(Fixture.Store(), Fixture.Panels(), memory, exportDir)
        files.attach(listOf("x"))
        val stored = memory.text(MediaFiles.KEY_NAME)!!
        // The second attach reuses the key that the first attach stored.
        files.attach(listOf("y"))
        assertEquals(stored, memory.text(MediaFiles.KEY_NAME))
        // While isPrivate returns true, attach stores no key.
        files.isPrivate = { true }
        memory.values.clear()
        files.attach(listOf("z"))
        assertNull(memory.text(MediaFiles.KEY_NAME))
    }

    @Test
    fun exportSinksWriteWithinWhatTheyHoldAndFinishOnce() {
        val dir = Files.createTempDirectory("exports").toFile()
        val sink = ExportSink.begin(dir, "a/b.mp4", "mp4")!!
        assertEquals("a_b.mp4", sink.name)
        // The sink holds 100 bytes, so a 4-byte patch at 96 fits and a 5-byte patch does not; once
        // finished, writes fail.
        assertEquals("ok", sink.write(ByteArray(100)))
        assertEquals("ok", sink.patch(96, ByteArray(4)))
        assertEquals("invalid-data", sink.patch(96, ByteArray(5)))
        assertNull(sink.finish())
        assertEquals("write-failed", sink.write(ByteArray(1)))
        // clear leaves the export directory empty.
        ExportSink.clear(dir)
        assertEquals(0, dir.listFiles()!!.size)
    }
}
