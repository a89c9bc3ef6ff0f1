/*
 * Checks how the app serves its own pages and answers their bridge calls. fetch hands a request
 * straight to the tab WebView's interceptor, so the tests see exactly the status, type and headers
 * the app returns for each internal origin. The bridge tests go through Phone, which posts
 * messages as a page script would and idles the main looper until a reply arrives. Together they
 * cover new-tab shortcuts, private tabs, refusals by origin and frame, and files launched into the
 * editor, including the plain-text offer.
 */
package com.syritor

import android.net.Uri
import android.webkit.WebResourceResponse
import com.syritor.core.InternalPage
import com.syritor.stubs.WebViewEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * A fresh Phone per test, with a selected tab that starts on an internal page.
     */
    private val phone = Phone()

    /**
     * Calls the WebView client's shouldInterceptRequest as the engine would for a load. The
     * non-null assertion fails the test if the app returns null for any address used here, which
     * would let the request through.
     */
    private fun fetch(url: String, mainFrame: Boolean = false, method: String = "GET"): WebResourceResponse {
        val view = phone.tab.webView
        return shadowOf(view).webViewClient.shouldInterceptRequest(view, WebViewEngine.Request(Uri.parse(url), mainFrame, method = method))!!
    }

    @Test
    fun eachStagedFileIsServedToItsOwnPageWithItsTypeAndHeaders() {
        // Waits until the tab has committed an internal page before intercepting requests on its
        // WebView.
        phone.await { phone.tab.committedPage }
        // The manifest keys each staged file as page key, slash, file name, and these names drive
        // the checks below.
        val listed = JSONObject(phone.activity.assets.open("pages/manifest.json").reader().readText()).getJSONObject("files").keys().asSequence().toList()
        for (page in InternalPage.entries) {
            val root = fetch(page.baseUrl, mainFrame = true)
            assertEquals("text/html", root.mimeType)
            // Each page's root document carries that page's own Content-Security-Policy.
            assertEquals(page.contentSecurityPolicy, root.responseHeaders["Content-Security-Policy"])
            assertEquals("nosniff", root.responseHeaders["X-Content-Type-Options"])
            // Only files under this page's key are fetched from its origin. The path is the file
            // name after the first slash.
            for (file in listed.filter { it.startsWith("${page.key}/") }) {
                val served = fetch(page.origin + "/" + file.substringAfter('/'))
                // The file name is the assertion message, so a failure names the file that was not
                // served.
                assertEquals(file, 200, served.statusCode)
                // The expected type comes from the extension: js, css or html. Any other extension
                // maps to null, and the served type must then be null too.
                assertEquals(file, mapOf("js" to "text/javascript", "css" to "text/css", "html" to "text/html")[file.substringAfterLast('.')], served.mimeType)
            }
        }
        // This request is refused with 403, as distinct from the 404 for a missing file below.
        assertEquals(403, fetch("https://cabin-newtab.invalid/newtab.js").statusCode)
        assertEquals(404, fetch("https://cabin-editor.invalid/missing.js").statusCode)
        // A path that uses .. to climb into another page's folder is not served from there and
        // gets 404.
        assertEquals(404, fetch("https://cabin-editor.invalid/../newtab/newtab.js").statusCode)
        // A POST is refused with 403 even for a staged file.
        assertEquals(403, fetch("https://cabin-editor.invalid/editor.js", method = "POST").statusCode)
        // Reads the served HTML body and takes the text of its title element.
        val title = Regex("<title>(.*)</title>").find(fetch(InternalPage.NEWTAB.baseUrl, true).data.reader().readText())!!.groupValues[1]
        assertEquals("New Tab", title)
    }

    @Test
    fun theNewTabPageKeepsShortcutsAndGoesThroughTheBridge() {
        // A new phone starts with no shortcuts.
        assertEquals(0, phone.call("cabinNewTab.shortcuts").getJSONArray("shortcuts").length())
        val added = phone.call("cabinNewTab.addShortcut", "News", "news.example.com")
        // A bare host is stored with an https scheme in front.
        assertEquals("https://news.example.com", added.getJSONArray("shortcuts").getJSONObject(0).getString("url"))
        assertEquals("scheme-not-allowed", phone.call("cabinNewTab.addShortcut", "X", "file:///x").getString("status"))
        // A name left empty is the host's, however long, and it is still there when read back.
        val host = "the-morning-edition-of-the-news.example.com"
        // Index 1, since the News shortcut is at 0.
        val named = phone.call("cabinNewTab.addShortcut", "", host).getJSONArray("shortcuts")
        assertEquals(host, named.getJSONObject(1).getString("name"))
        assertEquals("ok", phone.call("cabinNewTab.go", "example.org").getString("status"))
        // go navigates the tab away from the new-tab page, and the await holds until the WebView
        // reports the new address.
        phone.await { phone.tab.webView.url?.takeIf { it == "https://example.org" } }
        // The private tab becomes the selected one, so the calls that follow go to it.
        phone.activity.newTab(private = true)
        val private = phone.call("cabinNewTab.shortcuts")
        // The private tab's list is read-only and removal fails, yet it still shows the two
        // shortcuts added from the normal tab.
        assertFalse(private.getBoolean("editable"))
        assertEquals("failed", phone.call("cabinNewTab.removeShortcut", "x").getString("status"))
        assertEquals(2, private.getJSONArray("shortcuts").length())
        // A page of another origin, or a subframe, gets no answer.
        val asked = """{"message":"cabinNewTab.shortcuts","args":["1"]}"""
        // post returns the replies, and an empty list means the message went unanswered.
        assertTrue(WebViewEngine.post(phone.tab.webView, "cabinHost", "https://example.org", asked).isEmpty())
        assertTrue(WebViewEngine.post(phone.tab.webView, "cabinHost", InternalPage.NEWTAB.origin, asked, mainFrame = false).isEmpty())
        // Drains whatever the refused posts queued on the main looper.
        phone.idle()
    }

    @Test
    fun aFileLaunchedFromTheNewTabPageOpensInTheEditor() {
        val ref = phone.file("plan.txt", "the plan".toByteArray())
        // Phone answers the picker with ref, and the launch returns ok before the editor has
        // loaded.
        assertEquals("ok", phone.callPicking(ref, "cabinFile.launch", "").getString("status"))
        // The launch moves the tab to the editor, and this waits until that commit.
        phone.await { (phone.tab.committedPage == InternalPage.EDITOR).takeIf { it } }
        assertEquals("https://cabin-editor.invalid/?launch", phone.tab.webView.url)
        // The launched file is handed over once; a second call gets no-launch.
        val opened = phone.call("cabinFile.openLaunched")
        assertEquals("plan.txt", opened.getString("name"))
        assertEquals("text", opened.getString("kind"))
        assertEquals("no-launch", phone.call("cabinFile.openLaunched").getString("status"))
        // The address bar shows the file's content reference rather than the editor's address.
        assertEquals(ref, phone.tab.addressBarText)
    }

    @Test
    fun aFileOfNoKnownKindIsOfferedAndOpenedAsPlainText() {
        // An unknown extension is refused, but asText offers to open it as plain text.
        val refused = phone.callPicking(phone.file("notes.unknown", "some words".toByteArray()), "cabinFile.launch", "")
        assertEquals("unsupported-type", refused.getString("status"))
        assertTrue(refused.getBoolean("asText"))
        // openOffered takes up that offer, and the editor then receives the file in the plain
        // format.
        assertEquals("ok", phone.call("cabinFile.openOffered").getString("status"))
        phone.await { (phone.tab.committedPage == InternalPage.EDITOR).takeIf { it } }
        assertEquals("plain", phone.call("cabinFile.openLaunched").getString("format"))
    }
}
