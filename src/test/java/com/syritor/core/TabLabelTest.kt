/*
 * Checks how TabLabel turns an editor window title, or a website's title, host and address, into a
 * tab's title and subtitle.
 */
package com.syritor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TabLabelTest {
    @Test
    fun editorTitlesNameTheFileOrItsKind() {
        assertEquals(TabLabel("Plan", "Cabin Documents"), TabLabel.editor("Plan – Cabin Documents"))
        // A leading bullet sets the third field, and a file name that looks like an identifier
        // shows as Document.
        assertEquals(TabLabel("Document", "123456789012", true), TabLabel.editor("• 123456789012 – Cabin Documents"))
        assertEquals(TabLabel("Cabin editor", "Cabin"), TabLabel.editor(""))
        // The title splits at the last " – ", so "A – Cabin B" stays whole.
        assertEquals(TabLabel("A – Cabin B", "Cabin Text"), TabLabel.editor("A – Cabin B – Cabin Text"))
        assertNull(TabLabel.editorParts(" – Cabin Text"))
        assertTrue(TabLabel.isIdentifier("3f2a9c1e-1111-2222-3333-444455556666 (2).mmdx"))
        assertTrue(TabLabel.isIdentifier("drive:12345"))
        assertFalse(TabLabel.isIdentifier("Budget 2024.xlsx"))
        assertFalse(TabLabel.isIdentifier("123456.txt"))
    }

    @Test
    fun websitesShowTheirTitleOverTheirHost() {
        assertEquals(TabLabel("News", "example.com"), TabLabel.website("News", "www.example.com", "https://www.example.com/"))
        assertEquals(TabLabel("example.com", "example.com"), TabLabel.website("", "example.com", "https://example.com/"))
        assertEquals(TabLabel("New Tab", ""), TabLabel.website("", "", ""))
    }
}
