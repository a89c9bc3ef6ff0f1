/*
 * Checks CabinFormats as built from the formats.json staged in the app's assets. The tests cover
 * lookup by file extension, including case and aliases, the kinds and flags of formats, and the
 * global limits. The companion object's helpers are also covered: leading-byte checks, the
 * wrong-content status, sha256, media types and picker types.
 */
package com.syritor.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CabinFormatsTest {
    /**
     * The path is relative to the working directory, so these tests must run from the module
     * folder.
     */
    private val formats = CabinFormats(File("src/main/assets/pages/formats.json").readText())

    @Test
    fun stagedFormatsAreFoundByNameExtensionAndKind() {
        // The extension is matched without regard to case.
        assertEquals("docx", formats.forFileName("Report.DOCX")?.name)
        // Only the last extension counts, and jpeg is found as the jpg format.
        assertEquals("jpg", formats.forFileName("a.b.jpeg")?.name)
        assertNull(formats.forFileName("README"))
        // A name that is only a dot and an extension has no format, just like a name with no
        // extension.
        assertNull(formats.forFileName(".txt"))
        // Insertable pictures come in the order png, jpg.
        assertEquals(listOf("png", "jpg"), formats.formats.filter { it.isInsertablePicture }.map { it.name })
        assertTrue(formats.ofKind("video").filter { it.isMedia }.map { it.name }.containsAll(listOf("mp4", "mov")))
        assertFalse(formats.named("cabinvideo")!!.isMedia)
        assertTrue(formats.named("pdf")!!.sourceOnly)
        assertTrue(formats.named("pages")!!.kind in CabinFormats.kindsNotServed)
        assertEquals(listOf("csv"), formats.formats.filter { it.isCsv }.map { it.name })
        // The global PDF byte limit is at least the pdf format's own maximum.
        assertTrue(formats.limits.pdfBytes >= formats.named("pdf")!!.maxBytes)
    }

    @Test
    fun leadingBytesProveTheFormat() {
        fun proves(name: String, bytes: ByteArray) = CabinFormats.contentMatches(formats.named(name)!!, bytes)
        assertTrue(proves("pdf", "%PDF-1.7".toByteArray()))
        // The four bytes without the dash are not enough for the pdf check.
        assertFalse(proves("pdf", "%PDF".toByteArray()))
        assertTrue(proves("docx", byteArrayOf(0x50, 0x4B, 3, 4)))
        // Two bytes are too short for the xlsx check.
        assertFalse(proves("xlsx", byteArrayOf(0x50, 0x4B)))
        assertTrue(proves("png", byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)))
        // For heic the brand after ftyp is what counts, so a file with the isom brand is not heic.
        assertTrue(proves("heic", "\u0000\u0000\u0000\u0018ftypheic".toByteArray()))
        assertFalse(proves("heic", "\u0000\u0000\u0000\u0018ftypisom".toByteArray()))
        assertTrue(proves("plain", "plain text".toByteArray()))
        // A NUL byte makes the bytes not plain text.
        assertFalse(proves("plain", byteArrayOf(0x61, 0)))
        assertEquals("not-text", CabinFormats.wrongContentStatus(formats.named("plain")!!))
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", CabinFormats.sha256(ByteArray(0)))
        // Both an empty extension and .pages fall back to the generic binary type.
        assertEquals("application/octet-stream", CabinFormats.mediaType(""))
        assertEquals("application/octet-stream", CabinFormats.mediaType(".pages"))
        // .jpg and .JPEG give one media type, with the duplicate removed.
        assertEquals(listOf("image/jpeg"), CabinFormats.pickerMediaTypes(listOf(".jpg", ".JPEG")))
    }
}
