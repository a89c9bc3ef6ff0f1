/*
 * Checks how PDFs from websites reach the editor. The first test runs a loopback HTTP server that
 * serves one 40-page PDF under /files/ and records the Cookie header. A download start for an
 * inline PDF makes the app fetch the file again with the site's cookie and open it in the editor,
 * named from Content-Disposition, while an attachment only gets a toast. The second test plays the
 * page's side of a blob transfer: it answers the transfer script's callback, then sends the size
 * and base64 chunks over a message port, each after the app asks for the next.
 */
package com.syritor

import android.util.Base64
import android.webkit.WebMessage
import com.sun.net.httpserver.HttpServer
import com.syritor.core.InternalPage
import com.syritor.stubs.WebViewEngine
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** PDFs of websites open in the editor, fetched again or read from the page's blob. */
@RunWith(RobolectricTestRunner::class)
class WebPdfsTest {
    private val phone = Phone()
    private val pdf = PDDocument().use { document ->
        repeat(40) { document.addPage(PDPage()) }
        ByteArrayOutputStream().also(document::save).toByteArray()
    }

    /**
     * The await holds until the WebView shows url, no internal page is committed and loading has
     * stopped.
     */
    private fun visit(url: String) {
        phone.tab.openWebAddress(url)
        phone.await { phone.tab.webView.url?.takeIf { it == url && phone.tab.committedPage == null && !phone.tab.isLoading } }
    }

    /**
     * Waits for the editor to commit, then collects the file handed to it.
     */
    private fun launched() = phone.await { (phone.tab.committedPage == InternalPage.EDITOR).takeIf { it } }.let { phone.call("cabinFile.openLaunched") }

    @Test
    fun aPdfTheWebsiteOpensIsFetchedAgainWithItsCookiesForTheEditor() {
        // Port 0 lets the system choose a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        var cookie: String? = null
        server.createContext("/files/") { exchange ->
            cookie = exchange.requestHeaders.getFirst("Cookie")
            val attachment = exchange.requestURI.path.endsWith("download.pdf")
            exchange.responseHeaders.add("Content-Type", "application/pdf")
            // Only the inline response names a file, and the editor takes the document's name from
            // it.
            exchange.responseHeaders.add("Content-Disposition", if (attachment) "attachment" else "inline; filename=\"Q3 report.pdf\"")
            exchange.sendResponseHeaders(200, pdf.size.toLong())
            exchange.responseBody.use { it.write(pdf) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/files/report.pdf"
            // The cookie is set before the visit, so the app's second fetch can carry it.
            android.webkit.CookieManager.getInstance().setCookie(url, "session=7")
            visit(url)
            val view = phone.tab.webView
            // Plays the WebView reporting an inline PDF download on the page just visited.
            shadowOf(view).downloadListener.onDownloadStart(url, "agent", "inline", "application/pdf", pdf.size.toLong())
            val opened = launched()
            assertEquals("Q3 report.pdf", opened.getString("name"))
            assertEquals("pdf", opened.getString("kind"))
            assertTrue(opened.getBoolean("reader"))
            assertEquals("session=7", cookie)
            // The address bar keeps the PDF's web address rather than the editor's.
            assertEquals("http://127.0.0.1:${server.address.port}/files/report.pdf", phone.tab.addressBarText)
            val download = "http://127.0.0.1:${server.address.port}/files/download.pdf"
            visit(download)
            shadowOf(view).downloadListener.onDownloadStart(download, "agent", "attachment", "application/pdf", pdf.size.toLong())
            // An attachment goes no further than this toast.
            assertEquals("This edition of Cabin does not download files yet.", ShadowToast.getTextOfLatestToast())
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun aPdfThePageMakesIsReadFromItsBlobInChunks() {
        visit("https://example.com/report")
        val view = phone.tab.webView
        // navigate returns false for the blob address.
        assertTrue(!WebViewEngine.navigate(view, "blob:https://example.com/4f1c"))
        // The page's part: the transfer script says it is ready, then the blob comes over the port.
        phone.await { shadowOf(view).lastEvaluatedJavascriptCallback }.onReceiveValue("true")
        // The test acts as the page through the second port of the pair the app created.
        val page = phone.await { shadowOf(view).createdPorts.lastOrNull() }[1]
        // The first message is the total size in bytes, as decimal text.
        page.postMessage(WebMessage(pdf.size.toString()))
        // Chunks are 96 × 1024 = 98_304 bytes, and the last one is cut short by minOf. Before each
        // chunk, the app's latest message on the port must be next.
        for (offset in pdf.indices step 96 * 1024) {
            assertEquals("next", page.receivedMessages.last())
            page.postMessage(WebMessage(Base64.encodeToString(pdf.copyOfRange(offset, minOf(pdf.size, offset + 96 * 1024)), Base64.NO_WRAP)))
        }
        val opened = launched()
        // A blob has no file name, so the editor gets document.pdf, and the address bar shows the
        // page's origin.
        assertEquals("document.pdf", opened.getString("name"))
        assertEquals("https://example.com", phone.tab.addressBarText)
    }
}
