/*
 * Checks printing and sharing from the editor and printing a website from the menu. Each test
 * starts with the editor page shown, and the PDF is a three-page PDFBox document sent
 * base64-encoded, as the editor page sends it. Print jobs are read back from the PrintService
 * stub's jobs. Shares are read by following the chooser intent to its stream and opening that
 * through the content resolver.
 */
package com.syritor

import android.content.Intent
import android.net.Uri
import com.syritor.core.InternalPage
import com.syritor.stubs.PrintService
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintShareTest {
    private val phone = Phone().apply { show(InternalPage.EDITOR) }
    private val pdf = PDDocument().use { document ->
        repeat(3) { document.addPage(PDPage()) }
        // save writes the document into the stream, and also returns that same stream to take the
        // bytes from.
        ByteArrayOutputStream().also(document::save).toByteArray()
    }
    private val encoded = Base64.getEncoder().encodeToString(pdf)

    /** The PDF the share sheet was offered, read back through its content reference. */
    private fun shared(): ByteArray {
        // Waits for the next started activity, which must be the chooser.
        val chooser = phone.await { shadowOf(phone.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in its extra.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Reading through the content resolver shows the shared reference resolves to the same
        // bytes.
        return phone.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun theEditorsPdfReachesThePrintServiceWithItsPageCount() {
        // The title contains a line break, which the job name has replaced with a space.
        assertEquals("ok", phone.call("cabinEditor.printPdf", "Quarterly\nReport", encoded).getString("status"))
        val job = PrintService.jobs.last()
        assertEquals("Quarterly Report", job.name)
        // The page count comes from the PDF itself: three pages, as built above.
        assertEquals(3, job.pages)
        assertArrayEquals(pdf, job.data)
    }

    /** One test shares both, for FileProvider keeps the first folder it was given for the process. */
    @Test
    fun theEditorsPdfAndThePageAreSharedAsContentReferences() {
        assertEquals("ok", phone.call("cabinEditor.sharePdf", "Report", encoded).getString("status"))
        assertArrayEquals(pdf, shared())
        // A 50 × 1000 size is refused with invalid-size, while 816 × 1056 is accepted.
        assertEquals("invalid-size", phone.call("cabinEditor.sharePrint", "Sheet", 50, 1000).getString("status"))
        assertEquals("ok", phone.call("cabinEditor.sharePrint", "Sheet", 816, 1056).getString("status"))
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be checked for its text
        // header.
        assertTrue(String(shared(), Charsets.ISO_8859_1).startsWith("%PDF-"))
    }

    @Test
    fun theMenuPrintsAWebsiteAsItsPage() {
        phone.tab.openWebAddress("https://example.com/")
        // Waits until the tab has a protection page for the site before using the menu.
        phone.await { phone.tab.protectionPage }
        shadowOf(phone.activity).clickMenuItem(4)
        // Waits for a job that has data and is named after the page's address.
        val job = phone.await { PrintService.jobs.lastOrNull()?.takeIf { it.data != null && it.name == "https://example.com/" } }
        assertEquals(1, job.pages)
    }
}
