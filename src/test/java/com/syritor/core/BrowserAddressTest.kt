/*
 * Checks the app's address rules as plain JVM unit tests. resolve sorts typed text into open,
 * search, empty, blocked and invalid, and webUrl canonicalizes an address or returns null.
 * keepsLocalPlace decides whether typed text still refers to the local file being shown.
 * ProtectionAddress.parse yields a page's url, host and site, and InternalPage.forUrl recognizes
 * internal origins.
 */
package com.syritor.core

import com.syritor.core.BrowserAddress.Resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowserAddressTest {
    @Test
    fun typedTextOpensSearchesOrIsRefused() {
        // Surrounding spaces are trimmed, https is added, and the path and query are kept.
        assertEquals(Resolution.Open("https://example.com/a?b"), BrowserAddress.resolve(" example.com/a?b "))
        // Text with spaces becomes a search with + for each space, even though it contains a
        // dotted word.
        assertEquals(Resolution.Open("https://www.google.com/search?q=how+to+open+a.b"), BrowserAddress.resolve("how to open a.b"))
        // A bare host with a port opens over https.
        assertEquals(Resolution.Open("https://localhost:8080"), BrowserAddress.resolve("localhost:8080"))
        assertEquals(Resolution.Empty, BrowserAddress.resolve("   "))
        assertEquals(Resolution.Blocked, BrowserAddress.resolve("javascript:alert(1)"))
        assertEquals(Resolution.Blocked, BrowserAddress.resolve("file:///etc/passwd"))
        // Text in user-at-host form is blocked, not opened.
        assertEquals(Resolution.Blocked, BrowserAddress.resolve("user@example.com"))
        assertEquals(Resolution.Invalid, BrowserAddress.resolve("/etc/passwd"))
        // A port far above the valid range makes the text invalid.
        assertEquals(Resolution.Invalid, BrowserAddress.resolve("example.com:99999999"))
    }

    @Test
    fun webUrlIsCanonicalOrNull() {
        // The scheme is lowercased, the non-ASCII host is turned into its xn-- form, and the path
        // is percent-encoded as UTF-8: é becomes %C3%A9 and the space %20.
        assertEquals("https://xn--bcher-kva.example/caf%C3%A9%20x", BrowserAddress.webUrl("HTTPS://Bücher.example/café x"))
        // An IPv6 literal keeps its brackets and port.
        assertEquals("http://[::1]:8080/", BrowserAddress.webUrl("http://[::1]:8080/"))
        // Credentials, an empty port or a scheme other than http(s) all give null.
        assertNull(BrowserAddress.webUrl("https://user:pw@example.com/"))
        assertNull(BrowserAddress.webUrl("https://example.com:/"))
        assertNull(BrowserAddress.webUrl("ftp://example.com/"))
        assertTrue(BrowserAddress.isWeb("HTTP://x"))
        assertFalse(BrowserAddress.isWeb("content://x"))
    }

    @Test
    fun localPlaceIsKeptOnlyWhileTypedTextStillNamesIt() {
        val shown = "content://docs/notes.txt"
        // Typed text that still contains the shown file's name keeps the local place.
        assertTrue(BrowserAddress.keepsLocalPlace("notes.txt please", shown, "notes.txt"))
        // Text that differs from the shown address by a single letter also keeps it.
        assertTrue(BrowserAddress.keepsLocalPlace("content://docs/notez.txt", shown, "notes.txt"))
        assertFalse(BrowserAddress.keepsLocalPlace("weather tomorrow", shown, "notes.txt"))
        // Empty text does not keep it.
        assertFalse(BrowserAddress.keepsLocalPlace("", shown, "notes.txt"))
    }

    @Test
    fun protectionAddressesAreWebPagesWithTheirSite() {
        // The trailing dot on the host and the fragment are dropped. Under the two-label co.uk
        // suffix, the site is example.co.uk.
        val page = ProtectionAddress.parse("https://news.example.co.uk./story#top")!!
        assertEquals("https://news.example.co.uk/story", page.url)
        assertEquals("news.example.co.uk", page.host)
        assertEquals("example.co.uk", page.site)
        // An IP address is its own site.
        assertEquals("127.0.0.1", ProtectionAddress.parse("http://127.0.0.1/")!!.site)
        assertNull(ProtectionAddress.parse("https://user@example.com/"))
        // An internal page's address is not a protection address.
        assertNull(ProtectionAddress.parse("https://cabin-editor.invalid/"))
        // A host with an empty label is rejected.
        assertNull(ProtectionAddress.parse("https://a..b/"))
    }

    @Test
    fun internalPagesAreKnownByTheirHttpsOriginOnly() {
        // The host matches case-insensitively, but plain http, an explicit port or user info makes
        // it unrecognized.
        assertEquals(InternalPage.EDITOR, InternalPage.forUrl("https://CABIN-EDITOR.invalid/?launch"))
        assertNull(InternalPage.forUrl("http://cabin-editor.invalid/"))
        assertNull(InternalPage.forUrl("https://cabin-editor.invalid:8443/"))
        assertNull(InternalPage.forUrl("https://x@cabin-editor.invalid/"))
    }
}
