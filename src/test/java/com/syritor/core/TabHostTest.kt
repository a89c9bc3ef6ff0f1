/*
 * Drives TabHost through receive as internal pages would, with fixture formats, panels and stores,
 * an in-memory shortcut store, a line-counting PDF drawer and a tab that records what it is asked
 * to open or present. Each message goes in with the call id "call" ahead of its arguments, a flag
 * for whether a user acted, and the page that sent it; send collects the one reply. The tests
 * cover which page may send which message, the statuses of navigation, shortcut, PDF and export
 * calls, and the one-time, time-limited export tap, read through a swapped clock.
 */
package com.syritor.core

import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TabHostTest {
    private val opened = ArrayList<String>()
    private val printed = ArrayList<String>()
    /**
     * The Unconfined scope runs whatever the host launches on the calling thread until it first
     * suspends, so these replies arrive before receive returns and send can read them at once.
     */
    private val host = TabHost(
        Fixture.formats, Fixture.Panels(), Fixture.Store(), ShortcutStore(Memory()), Drawer(), CoroutineScope(Dispatchers.Unconfined),
    ).also {
        it.tab = object : HostTabActions {
            override val isPrivate = false
            override fun openSafeMeet() = Unit
            override fun showInternalPage(page: InternalPage, query: String?) = Unit
            override fun openWebAddress(url: String) { opened.add(url) }
            // Every PDF the tab is asked to present counts as shown: its name goes into printed
            // and the status is "ok".
            override suspend fun presentPdf(data: ByteArray, name: String, share: Boolean) = "ok".also { printed.add(name) }
        }
    }

    /** The reply to one message, or null where none comes. */
    private fun send(message: String, vararg args: Any?, active: Boolean = true, page: InternalPage = InternalPage.NEWTAB): Map<String, Any?>? {
        var answer: Map<String, Any?>? = null
        // The reply must echo the call id; answer stays null where receive replies to nothing.
        host.receive(message, listOf("call", *args), active, page) { id, value -> assertEquals("call", id); answer = value }
        return answer
    }

    @Test
    fun pagesMaySendOnlyTheirOwnMessages() {
        assertTrue(TabHost.allows("cabinFile.launch", InternalPage.NEWTAB))
        assertFalse(TabHost.allows("cabinFile.launch", InternalPage.EDITOR))
        assertFalse(TabHost.allows("cabinFile.open", InternalPage.NEWTAB))
        assertTrue(TabHost.allows("cabinMedia.anything", InternalPage.EDITOR))
        assertFalse(TabHost.allows("cabinNewTab.go", InternalPage.EDITOR))
        // The new-tab page may not send cabinFile.open, so no reply comes at all.
        assertEquals(null, send("cabinFile.open", false, "", page = InternalPage.NEWTAB))
        var replied = false
        // A 65-character argument, a number where text is expected and a cabinFile.release from
        // the editor all end without a reply.
        host.receive("cabinNewTab.shortcuts", listOf("x".repeat(65)), true, InternalPage.NEWTAB) { _, _ -> replied = true }
        host.receive("cabinNewTab.shortcuts", listOf(7), true, InternalPage.NEWTAB) { _, _ -> replied = true }
        host.receive("cabinFile.release", listOf("call"), true, InternalPage.EDITOR) { _, _ -> replied = true }
        assertFalse(replied)
    }

    @Test
    fun theNewTabPageGoesOnlyOnAUsersAction() {
        assertEquals("ok", send("cabinNewTab.go", "example.com")!!["status"])
        assertEquals(listOf("https://example.com"), opened)
        // Without a user's action the host refuses. A number as the address gives invalid even
        // then, so the argument is checked before the action.
        assertEquals("needs-user-action", send("cabinNewTab.go", "example.com", active = false)!!["status"])
        assertEquals("invalid", send("cabinNewTab.go", 5, active = false)!!["status"])
        // 4097 accented letters give too-long, a javascript: address is blocked and a blank one
        // counts as empty.
        assertEquals("too-long", send("cabinNewTab.go", "é".repeat(4097))!!["status"])
        assertEquals("blocked", send("cabinNewTab.go", "javascript:x")!!["status"])
        assertEquals("empty", send("cabinNewTab.go", " ")!!["status"])
        // Adding a shortcut answers with the whole list, its address made https as for navigation,
        // and whether the list may be edited.
        val added = send("cabinNewTab.addShortcut", "Ex", "example.com")!!
        val shortcut = (added["shortcuts"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("Ex", "https://example.com"), listOf(shortcut["name"], shortcut["url"]))
        assertEquals(true, added["editable"])
    }

    @Test
    fun finishedPdfsAreCheckedBeforeTheTabPresentsThem() {
        val pdf = Base64.getEncoder().encodeToString(Fixture.PDF.toByteArray())
        // The name reaches the tab as "Q1  Report": CR LF and the space after it leave two spaces
        // between the words, and the trailing space is trimmed.
        assertEquals("ok", send("cabinEditor.printPdf", "Q1\r\n Report ", pdf, page = InternalPage.EDITOR)!!["status"])
        assertEquals(listOf("Q1  Report"), printed)
        // Data that decodes but is refused by the check, and text that is not Base64, both give
        // invalid-data before anything is presented.
        assertEquals("invalid-data", send("cabinEditor.sharePdf", "x", "bm90IGEgcGRm", page = InternalPage.EDITOR)!!["status"])
        assertEquals("invalid-data", send("cabinEditor.sharePdf", "x", "%%%", page = InternalPage.EDITOR)!!["status"])
        assertEquals("needs-user-action", send("cabinEditor.printPdf", "x", pdf, active = false, page = InternalPage.EDITOR)!!["status"])
        // A name of nothing but whitespace falls back to Cabin.
        assertEquals("Cabin", TabHost.printJobName(" \n "))
        // A requested size of 1e12 is refused as invalid-size.
        assertEquals("invalid-size", send("cabinPdf.render", 0, 1e12, 10, page = InternalPage.EDITOR)!!["status"])
    }

    @Test
    fun anExportTapCountsAsActionOnceAndForThreeMinutes() {
        var now = 0L
        host.clock = { now }
        fun export() = send("cabinFile.exportImage", "png", "iVBORw0KGgo=", active = false, page = InternalPage.EDITOR)!!["status"]
        host.receive("cabinFile.exportImageTapped", emptyList(), true, InternalPage.EDITOR) { _, _ -> }
        // A tap at time 0 is too old once the clock reads one past EXPORT_TAP_NANOS, so this
        // export still needs an action.
        now = TabHost.EXPORT_TAP_NANOS + 1
        assertEquals("needs-user-action", export())
        // A fresh tap lets one export past the check, where it ends as cancelled; the next export
        // needs another tap.
        host.receive("cabinFile.exportImageTapped", emptyList(), true, InternalPage.EDITOR) { _, _ -> }
        assertEquals("cancelled", export())
        assertEquals("needs-user-action", export())
    }

    /** A PDF drawer that knows a document by its first bytes and draws nothing but its page numbers. */
    class Drawer : PdfPageDrawer {
        private var pages = 0
        /**
         * Counts newline bytes as pages: "%PDF-1\n\n" opens with two pages, and data without the
         * %PDF- start opens as false with none.
         */
        override fun open(data: ByteArray) = CabinFormats.starts(data, "%PDF-").also { pages = if (it) data.count { b -> b == '\n'.code.toByte() } else 0 }
        override val pageCount get() = pages
        /**
         * Ignores width and height; the PNG bytes are only the page index as text.
         */
        override fun drawPng(pageIndex: Int, width: Int, height: Int) = "page $pageIndex".toByteArray()
        override fun close() { pages = 0 }
    }
}
