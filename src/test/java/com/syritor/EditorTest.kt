/*
 * Exercises the editor page's bridge calls on a Phone already showing the editor page: opening and
 * saving files, picker-based imports and exports, PDF preview, large photos and the clipboard.
 * phone.call sends a named bridge call and returns its JSON reply. phone.callPicking sends one and
 * answers the system picker with the given file address; null gives a cancelled reply. File
 * contents travel as Base64 in both directions, so the encode and decode helpers wrap every
 * payload.
 */
package com.syritor

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import com.syritor.core.InternalPage
import com.syritor.core.TabHost
import com.syritor.stubs.WebViewEngine
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The editor page's bridge, through MainActivity, the system pickers and the documents stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    /**
     * Every test starts with the editor page shown.
     */
    private val phone = Phone().apply { show(InternalPage.EDITOR) }
    private val encode = Base64.getEncoder()::encodeToString
    private fun decode(text: String) = Base64.getDecoder().decode(text)

    /**
     * Two blank pages are saved to bytes. The use block closes the document after saving.
     */
    private val pdf = PDDocument().use { document ->
        repeat(2) { document.addPage(PDPage()) }
        ByteArrayOutputStream().also(document::save).toByteArray()
    }

    @Test
    fun aFileIsOpenedSavedCheckedAgainstChangesAndSavedAs() {
        // Opening links the tab to the file, so its address bar shows the file's address.
        val ref = phone.file("notes.txt", "first".toByteArray())
        val opened = phone.callPicking(ref, "cabinFile.open", false, "")
        assertEquals("notes.txt", opened.getString("name"))
        assertEquals("first", String(decode(opened.getString("data"))))
        assertEquals(ref, phone.tab.addressBarText)
        // Save answers ok and writes through to the file.
        assertEquals("ok", phone.call("cabinFile.save", encode("second".toByteArray())).getString("status"))
        assertEquals("second", String(phone.fileBytes(ref)))
        // The file is changed outside the editor. The next save then answers conflict instead of
        // overwriting, and reload returns the outside text.
        java.io.File(android.net.Uri.parse(ref).path!!).writeText("changed elsewhere")
        assertEquals("conflict", phone.call("cabinFile.save", encode("third".toByteArray())).getString("status"))
        assertEquals("changed elsewhere", String(decode(phone.call("cabinFile.reload").getString("data"))))
        // Save as writes to the picked file and returns its name. A null pick for open answers
        // cancelled.
        val copy = phone.file("copy.txt", ByteArray(0))
        val saved = phone.callPicking(copy, "cabinFile.saveAs", "plain", encode("as a copy".toByteArray()))
        assertEquals("copy.txt", saved.getString("name"))
        assertEquals("as a copy", String(phone.fileBytes(copy)))
        assertEquals("cancelled", phone.callPicking(null, "cabinFile.open", false, "").getString("status"))
    }

    @Test
    fun largeFilesAreReadInRangesAndPhotosInChunks() {
        // 17 MiB of 'a' bytes with HEAD at offset 100. Opened, the file comes back marked linked
        // and is read in ranges: reading 4 bytes at 100 gives HEAD, and a negative offset answers
        // invalid-data.
        val big = ByteArray(17 * 1024 * 1024) { 'a'.code.toByte() }.also { "HEAD".toByteArray().copyInto(it, 100) }
        val linked = phone.callPicking(phone.file("huge.log", big), "cabinFile.open", false, "")
        assertTrue(linked.getBoolean("linked"))
        assertEquals("HEAD", String(decode(phone.call("cabinFile.read", 100, 4).getString("data"))))
        assertEquals("invalid-data", phone.call("cabinFile.read", -1, 4).getString("status"))
        // Four million bytes that begin with a three-byte header.
        val photo = ByteArray(4_000_000).also { byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()).copyInto(it) }
        val staged = phone.callPicking(phone.file("photo.jpg", photo), "cabinFile.open", false, "")
        val read = ByteArrayOutputStream()
        // Chunks are pulled with the transfer id, and each reply gives the offset of the next
        // chunk in next. The loop stops at the file size, and the joined chunks must equal the
        // file.
        var offset = 0
        while (offset < photo.size) {
            val chunk = phone.call("cabinFile.readPhotoChunk", staged.getString("photoTransfer"), offset)
            read.write(decode(chunk.getString("data")))
            offset = chunk.getInt("next")
        }
        assertArrayEquals(photo, read.toByteArray())
    }

    @Test
    fun exportsAndImportsGoThroughTheSystemPickers() {
        val csv = phone.file("table.csv", ByteArray(0))
        // The exported CSV text lands in the picked file byte for byte.
        assertEquals("ok", phone.callPicking(csv, "cabinFile.exportCsv", encode("a,b\n1,2".toByteArray())).getString("status"))
        assertEquals("a,b\n1,2", String(phone.fileBytes(csv)))
        // These eight bytes are enough for pickPicture to report png.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        val diagram = phone.file("diagram.png", ByteArray(0))
        assertEquals("diagram.png", phone.callPicking(diagram, "cabinFile.exportDiagramImage", encode(png)).getString("name"))
        val picture = phone.callPicking(phone.file("logo.png", png), "cabinFile.pickPicture")
        assertEquals("png", picture.getString("format"))
        assertEquals("a;b", String(decode(phone.callPicking(phone.file("in.csv", "a;b".toByteArray()), "cabinFile.pickCsv").getString("data"))))
        assertEquals("ok", phone.callPicking(phone.file("m.xlsm", byteArrayOf(0x50, 0x4B, 3, 4)), "cabinFile.inspectMacros").getString("status"))
        assertEquals("ok", phone.callPicking(phone.file("other.docx", byteArrayOf(0x50, 0x4B, 3, 4)), "cabinFile.officeSource", "docx").getString("status"))
        // An http source is refused as invalid-source.
        assertEquals("invalid-source", phone.call("cabinFile.webImport", false, "http://example.com/a.csv", "Sheet1", "A1").getString("status"))
        // Before any PDF is open, pickPdf answers not-a-pdf. Once scan.pdf is open, it returns the
        // picked PDF's bytes unchanged.
        assertEquals("not-a-pdf", phone.call("cabinFile.pickPdf").getString("status"))
        phone.callPicking(phone.file("scan.pdf", pdf), "cabinFile.open", false, "")
        assertArrayEquals(pdf, decode(phone.callPicking(phone.file("more.pdf", pdf), "cabinFile.pickPdf").getString("data")))
        val pages = phone.file("pages.pdf", ByteArray(0))
        // The pages exported here equal the source PDF's bytes.
        assertEquals("pages.pdf", phone.callPicking(pages, "cabinFile.exportPages", encode(pdf), 2, 2).getString("name"))
        assertArrayEquals(pdf, phone.fileBytes(pages))
        assertEquals("ok", phone.callPicking(phone.file("filled.pdf", ByteArray(0)), "cabinFile.exportCopy", encode(pdf), "filled").getString("status"))
    }

    @Test
    fun pdfsArePreviewedWholeOrStreamedAndRendered() {
        // Page 1 renders at 200 by 260 to non-empty PNG data, while a request for 2 answers
        // render-failed.
        assertEquals("ok", phone.call("cabinPdf.load", encode(pdf)).getString("status"))
        val page = phone.call("cabinPdf.render", 1, 200, 260)
        assertEquals("ok", page.getString("status"))
        assertTrue(decode(page.getString("png")).isNotEmpty())
        assertEquals("render-failed", phone.call("cabinPdf.render", 2, 200, 260).getString("status"))
        // Streamed loading runs in order: begin with the total size, reuse bytes 0 to 100, write
        // the remaining bytes from 100 on, then end. Each step answers ok.
        assertEquals("ok", phone.call("cabinPdf.loadBegin", pdf.size).getString("status"))
        assertEquals("ok", phone.call("cabinPdf.loadReuse", 0, 100).getString("status"))
        assertEquals("ok", phone.call("cabinPdf.loadWrite", encode(pdf.copyOfRange(100, pdf.size))).getString("status"))
        assertEquals("ok", phone.call("cabinPdf.loadEnd").getString("status"))
        // Bytes with only a header and no body answer failed.
        assertEquals("failed", phone.call("cabinPdf.load", encode("%PDF-broken".toByteArray())).getString("status"))
    }

    @Test
    fun aPhotoTooLargeToEditWholeIsShownUprightInTheViewerAndACopyIsEdited() {
        // A black JPEG, 17000 wide and 900 high.
        val stored = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(17000, 900, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        // An EXIF block after the start marker: the camera was turned a quarter (orientation 6).
        val turned = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), 0, 34) + "Exif\u0000\u0000MM".toByteArray() +
            byteArrayOf(0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        // The EXIF block goes right after the first two bytes, ahead of the rest of the stored
        // image.
        val ref = phone.file("wide.jpg", stored.copyOfRange(0, 2) + turned + stored.copyOfRange(2, stored.size))
        fun open(choose: (android.view.View) -> Unit): JSONObject {
            // send returns the list that replies land in. The picker is answered, and then the
            // test waits for the large-photo dialog to show.
            val replies = phone.send("cabinFile.open", "call", false, "")
            phone.pick(ref)
            val root = phone.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.window!!.decorView
            val shown = ArrayList<android.view.View>()
            // The dialog shows the upright size with width and height swapped, 900 × 17000. Its
            // megapixels are 900 × 17000 = 15,300,000, shown as 15.3 MP.
            root.findViewsWithText(shown, "Original 900 × 17000 · 15.3 MP", android.view.View.FIND_VIEWS_WITH_TEXT)
            assertEquals(1, shown.size)
            choose(root)
            return JSONObject(phone.await { replies.firstOrNull() }).getJSONObject("value")
        }
        // The first copy option returns a scaled copy whose size is in its name. The copy is less
        // than 17000 high and keeps the ratio: 17000 / 900 = 18 in integer division.
        val copy = open { it.findViewWithTag<android.view.View>("large-photo-copy-0").performClick() }
        val bytes = decode(copy.getString("data"))
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals("wide (${picture.width}x${picture.height} copy).jpg", copy.getString("name"))
        assertTrue(picture.height < 17000 && picture.height / picture.width == 17000 / 900)
        // original keeps the full upright size.
        val original = copy.getJSONObject("original")
        assertEquals(listOf(900, 17000), listOf(original.getInt("width"), original.getInt("height")))
        // Dismissing the dialog answers cancelled.
        assertEquals("cancelled", open { ShadowDialog.getLatestDialog().dismiss() }.getString("status"))
    }

    @Test
    fun theClipboardIsReadOnlyForAnActiveRequestAndTheSafeMeetingOpensInATab() {
        phone.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "copied"))
        val tab = phone.tab
        // The tab has exactly one script registered, and it is the clipboard script.
        assertTrue(WebViewEngine.scripts(tab.webView).single().first == BrowserTab.CLIPBOARD_SCRIPT)
        // Each post sends request id 3 from the editor origin. Only an active request gets the
        // clipboard text; an inactive one gets ok false.
        fun read(active: Boolean) = JSONObject(WebViewEngine.post(tab.webView, "cabinClipboard", InternalPage.EDITOR.origin, """{"id":3,"active":$active}""").single())
        assertEquals("copied", read(true).getString("text"))
        assertEquals(false, read(false).getBoolean("ok"))
        // openSafeMeet opens the meeting address in a second tab and selects it.
        assertEquals("ok", phone.call("cabinEditor.openSafeMeet").getString("status"))
        phone.await { phone.activity.selected?.webView?.url?.takeIf { it == TabHost.SAFEMEET_URL } }
        assertEquals(2, phone.activity.tabs.size)
    }
}
