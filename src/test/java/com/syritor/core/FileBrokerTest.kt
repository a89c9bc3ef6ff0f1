/*
 * Checks FileBroker against Fixture's in-memory store and panels, with Dispatchers.Unconfined so
 * the broker's suspending work runs inside each runBlocking. The panels take queued answers: picks
 * for open dialogs, saves for save dialogs and copy for the large-photo choice. They also record
 * each request as a pair whose second part is the extension list or suggested name. The helper
 * open queues a pick and calls broker.open, and sourceChanged records each address the broker
 * reports. The tests cover refusals, conflicts on save, save-as moving the grant, exports tied to
 * the granted kind, linked reads, photo chunks, originals of copies and imports.
 */
package com.syritor.core

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileBrokerTest {
    /**
     * Files are kept by ref, each with data and a version that the tests change to simulate edits
     * made elsewhere.
     */
    private val store = Fixture.Store()
    private val panels = Fixture.Panels(store)
    private val sources = ArrayList<String?>()
    /**
     * Unconfined runs dispatched work in the calling thread.
     */
    private val broker = FileBroker(Fixture.formats, panels, store, Dispatchers.Unconfined).also {
        // Collects each address the broker reports, with null once the file is released.
        it.sourceChanged = { address -> sources.add(address) }
    }
    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    /**
     * Passes the filter as the second argument and true as the last. With false, the broker
     * answers needs-user-action, as tested below.
     */
    private fun open(ref: String?, filter: String = "") = runBlocking {
        panels.picks.add(ref)
        broker.open(false, filter, true)
    }

    @Test
    fun openingRefusesWhatItCannotServe() {
        store.put("old", "Letter.DOC", Fixture.zip)
        store.put("mac", "Plan.pages", Fixture.zip)
        store.put("odd", "data.xyz", "raw".toByteArray())
        store.put("fake", "scan.pdf", "not a pdf".toByteArray())
        // 49 MiB of zeros under a png name is refused as too-large.
        store.put("big", "huge.png", ByteArray(49 * 1024 * 1024))
        assertEquals("legacy-word", open("old")["status"])
        assertEquals("unsupported-type", open("mac")["status"])
        // An unknown extension is refused with asText and no other fields.
        assertEquals(mapOf("status" to "unsupported-type", "asText" to true), open("odd"))
        // The name says pdf but the bytes do not, which gives wrong-content.
        assertEquals("wrong-content", open("fake")["status"])
        assertEquals("too-large", open("big")["status"])
        // A null pick stands for the user cancelling the picker.
        assertEquals("cancelled", open(null)["status"])
        open(null, "pdf")
        // A pdf filter makes the picker ask for .pdf only.
        assertEquals(listOf(".pdf"), panels.asked.last().second)
        assertEquals("needs-user-action", runBlocking { broker.open(false, "", false) }["status"])
        // Opening a pdf with the plain filter answers other-editor.
        assertEquals("other-editor", open("fake", "plain")["status"])
    }

    @Test
    fun anOfferedFileOpensOnceAsPlainText() = runBlocking {
        store.put("odd", "data.xyz", "raw text".toByteArray())
        open("odd")
        // openOffered opens the file last refused with asText, and only once.
        val opened = broker.openOffered(InternalPage.EDITOR, true)
        assertEquals("plain", opened["format"])
        assertEquals(encode("raw text"), opened["data"])
        assertEquals("nothing-offered", broker.openOffered(InternalPage.EDITOR, true)["status"])
    }

    @Test
    fun savingChecksTheFileWasNotChangedElsewhere() = runBlocking {
        store.put("notes", "notes.txt", "one".toByteArray())
        assertEquals("ok", open("notes")["status"])
        // A successful open reports its ref through sourceChanged.
        assertEquals(listOf<String?>("notes"), sources)
        assertEquals("ok", broker.save(encode("two"))["status"])
        assertEquals("two", store.files["notes"]!!.data.decodeToString())
        assertEquals("ok", broker.save(encode("three"))["status"])
        // Changes the file in the store, as an edit outside the app would.
        store.write("notes", "elsewhere".toByteArray())
        // After an outside change, save answers conflict until reload takes up the file's new
        // state.
        assertEquals("conflict", broker.save(encode("four"))["status"])
        // Text that is not base64 is refused as invalid-data.
        assertEquals("invalid-data", broker.save("%%%")["status"])
        assertEquals("ok", broker.reload()["status"])
        assertEquals("ok", broker.save(encode("four"))["status"])
        store.files.remove("notes")
        // Once the file is gone from the store, save answers missing.
        assertEquals("missing", broker.save(encode("five"))["status"])
    }

    @Test
    fun saveAsWritesANewFileThatBecomesTheGrant() = runBlocking {
        store.put("scan", "scan.pdf", Fixture.PDF.toByteArray())
        // A pdf opens as source-only, and save refuses to write back to it.
        assertEquals(true, open("scan")["sourceOnly"])
        assertEquals("source-only", broker.save(encode(Fixture.PDF))["status"])
        // save-as refuses data that is not a PDF for pdf, and x for heic.
        assertEquals("invalid-data", broker.saveAs("pdf", encode("nope"), true)["status"])
        assertEquals("invalid-data", broker.saveAs("heic", encode("x"), true)["status"])
        // Without the user-action flag, save-as asks for user action before showing a panel.
        assertEquals("needs-user-action", broker.saveAs("pdf", encode(Fixture.PDF), false)["status"])
        panels.saves.add(null)
        // A null save answer is the user cancelling the save panel.
        assertEquals("cancelled", broker.saveAs("pdf", encode(Fixture.PDF), true)["status"])
        panels.saves.add("copy")
        // The chosen ref must already exist in the store, and save-as writes into it.
        store.put("copy", "scan (edited).pdf", ByteArray(0))
        assertEquals("ok", broker.saveAs("pdf", encode(Fixture.PDF), true)["status"])
        // The suggested name is the source's stem with an edited suffix.
        assertEquals("scan (edited).pdf", panels.asked.last().second!!.single())
        // The new file becomes the grant, and plain save now works on it.
        assertEquals("copy", broker.grant?.ref)
        assertEquals(Fixture.PDF, store.files["copy"]!!.data.decodeToString())
        assertEquals("ok", broker.save(encode(Fixture.PDF))["status"])
    }

    @Test
    fun exportsFollowTheGrantedKind() = runBlocking {
        // With nothing open, a page export answers not-a-pdf.
        assertEquals("not-a-pdf", broker.exportPages(encode(Fixture.PDF), 1, 2, true)["status"])
        store.put("scan", "scan.pdf", Fixture.PDF.toByteArray())
        open("scan")
        // A pdf grant is not a workbook, so the CSV export is refused.
        assertEquals("not-a-workbook", broker.exportCsv(encode("a,b"), true)["status"])
        // The range 0 to 4 is refused, while 2 to 5 below is accepted and names the file after the
        // range.
        assertEquals("invalid-data", broker.exportPages(encode(Fixture.PDF), 0, 4, true)["status"])
        panels.saves.add("pages")
        assertEquals("ok", broker.exportPages(encode(Fixture.PDF), 2, 5, true)["status"])
        assertEquals("scan (pages 2-5).pdf", panels.asked.last().second!!.single())
        panels.saves.add("filled")
        assertEquals("ok", broker.exportCopy(encode(Fixture.PDF), "filled", true)["status"])
        // A copy export under the name other is refused, while filled above is accepted.
        assertEquals("invalid-data", broker.exportCopy(encode(Fixture.PDF), "other", true)["status"])
        assertEquals("not-a-photo", broker.exportImage("png", encode("x"), true)["status"])
        assertEquals("not-a-diagram", broker.exportDiagramImage(encode("x"), true)["status"])
    }

    @Test
    fun linkedReadsAnswerOnlyForTheUnchangedFile() = runBlocking {
        val text = "x".repeat(100)
        store.put("log", "big.log", text.toByteArray())
        // One byte past the code format's limit, so the file opens linked instead of loaded.
        val huge = Fixture.formats.named("code")!!.maxBytes + 1
        store.files["log"]!!.data = ByteArray(huge.toInt()) { 'a'.code.toByte() }
        val opened = open("log")
        assertEquals(true, opened["linked"])
        assertEquals(huge, opened["size"])
        // Offset 10 with length 4 reads four a bytes.
        assertEquals(encode("aaaa"), broker.readLinked(10, 4)["data"])
        assertEquals("invalid-data", broker.readLinked(-1, 4)["status"])
        // Negative offsets, a length of 4194305 (one byte past 4 MiB) and fractional offsets are
        // each refused.
        assertEquals("invalid-data", broker.readLinked(0, 4194305)["status"])
        assertEquals("invalid-data", broker.readLinked(1.5, 4)["status"])
        // Bumping the version makes linked reads answer changed.
        store.files["log"]!!.version++
        assertEquals("changed", broker.readLinked(0, 4)["status"])
        // release drops the grant, so reads answer no-file and null is reported as the source.
        broker.release()
        assertEquals("no-file", broker.readLinked(0, 4)["status"])
        assertNull(sources.last())
    }

    @Test
    fun photosComeInlineOrInChunksAndHeicDecodesWhileGranted() = runBlocking {
        // 4_000_000 bytes with three leading bytes set and the rest zero, under a jpg name.
        val big = ByteArray(4_000_000).also { byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()).copyInto(it) }
        store.put("photo", "big.jpg", big)
        val opened = open("photo")
        // This photo gets a transfer id and a byte count instead of inline data.
        val id = opened["photoTransfer"] as String
        assertEquals(4_000_000, opened["photoBytes"])
        // Offset 100 is refused, while the loop below starts at 0 and follows each chunk's next.
        assertEquals("invalid-data", broker.readPhotoChunk(id, 100)["status"])
        var offset = 0
        val read = java.io.ByteArrayOutputStream()
        // next gives the offset for the following read, and the loop ends once it reaches the
        // size.
        while (offset < big.size) {
            val chunk = broker.readPhotoChunk(id, offset)
            read.write(Base64.getDecoder().decode(chunk["data"] as String))
            offset = chunk["next"] as Int
        }
        assertTrue(read.toByteArray().contentEquals(big))
        // After the last chunk the transfer id is gone.
        assertEquals("no-file", broker.readPhotoChunk(id, 0)["status"])
        // A jpg grant is not HEIC, so decoding answers wrong-content.
        assertEquals("wrong-content", broker.decodeGrantedHeic()["status"])
        store.put("heic", "p.heic", "\u0000\u0000\u0000\u0018ftypheic....".toByteArray())
        open("heic")
        // The decoded data is what the fixture's decoder returns.
        assertEquals(encode("png of 16"), broker.decodeGrantedHeic()["data"])
        store.files["heic"]!!.data = "\u0000\u0000\u0000\u0018ftypheic!!!!".toByteArray()
        // Changing the granted bytes after opening makes decoding unavailable.
        assertEquals("unavailable", broker.decodeGrantedHeic()["status"])
    }

    @Test
    fun aPhotoTooLargeToEditOpensAsACopyWhoseOriginalStaysReadable() = runBlocking {
        store.put("large", "IMG_1.heic", "\u0000\u0000\u0000\u0018ftypheic....".toByteArray())
        // With no copy choice set, opening the oversized photo is cancelled.
        assertEquals("cancelled", open("large")["status"])
        // Choosing option 0 opens the photo as a PNG copy.
        panels.copy = 0
        val opened = open("large")
        // The copy's name is the stem, its size and copy, with a png extension.
        assertEquals("IMG_1 (90x60 copy).png", opened["name"])
        assertEquals(encode(String(Fixture.png, Charsets.ISO_8859_1)).length, (opened["data"] as String).length)
        val original = opened["original"] as Map<*, *>
        assertEquals(listOf(6000, 9000, "heic"), listOf(original["width"], original["height"], original["format"]))
        // Reads 4 bytes from offset 4 of the untouched original, which is the ftyp text of the
        // stored HEIC.
        assertEquals(encode("ftyp"), broker.readOriginal(original["id"] as String, 4, 4)["data"])
        assertEquals("no-file", broker.readOriginal("original-other", 4, 4)["status"])
        // Changing the original's version makes its reads answer changed.
        store.files["large"]!!.version++
        assertEquals("changed", broker.readOriginal(original["id"] as String, 4, 4)["status"])
    }

    @Test
    fun importsAskTheTabAndRefuseWhileAnotherRuns() = runBlocking {
        // A tab stub whose worksheet import answers ok and echoes the workbook name back.
        val tab = object : HostTabActions {
            override val isPrivate = false
            override fun openSafeMeet() = Unit
            override fun showInternalPage(page: InternalPage, query: String?) = Unit
            override fun openWebAddress(url: String) = Unit
            override suspend fun worksheetWeb(url: String, sheet: String, range: String, refresh: Boolean, workbook: String) =
                mapOf("status" to "ok", "workbook" to workbook)
        }
        // With no tab set, a web import answers unavailable.
        assertEquals("unavailable", broker.importWeb("https://a.test/x.csv", "S", "A1", false, true)["status"])
        broker.tab = tab
        // The workbook name that comes back is the one the broker passed for a workbook not yet
        // saved.
        assertEquals("Unsaved workbook", broker.importWeb("https://a.test/x.csv", "S", "A1", false, true)["workbook"])
        store.put("pic", "p.png", byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        panels.picks.add("pic")
        assertEquals("png", broker.pickPicture(true)["format"])
        // Picture picks ask for .png, .jpg and .jpeg.
        assertEquals(listOf(".png", ".jpg", ".jpeg"), panels.asked.last().second)
        store.put("table", "t.dbf", ByteArray(40).also { it[0] = 3 })
        panels.picks.add("table")
        assertEquals("dbf", broker.officeSource("dbf", true)["format"])
        store.put("macros", "m.xlsm", Fixture.zip)
        panels.picks.add("macros")
        assertEquals("ok", broker.inspectMacros(true)["status"])
        // With no pick queued, pickPdf answers not-a-pdf.
        assertEquals("not-a-pdf", broker.pickPdf(true)["status"])
        store.put("csv", "a.csv", "a,b".toByteArray())
        panels.picks.add("csv")
        assertEquals(encode("a,b"), broker.pickCsv(true)["data"])
    }
}
