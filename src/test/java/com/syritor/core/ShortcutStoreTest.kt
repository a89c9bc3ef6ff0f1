/*
 * Checks how ShortcutStore.check trims names, completes schemes and names its refusals. It then
 * drives the store's add, edit, remove and read over an in-memory key store, including stored JSON
 * that it can only partly read.
 */
package com.syritor.core

import com.syritor.core.ShortcutStore.Checked
import org.junit.Assert.assertEquals
import org.junit.Test

class ShortcutStoreTest {
    @Test
    fun typedShortcutsAreCheckedAndCompleted() {
        // Runs of whitespace in a name collapse to one space; a bare host gets https, an IP
        // address or [::1] with a port gets http, and an empty name falls back to the host.
        assertEquals(Checked.Ok("My Site", "https://example.com/a"), ShortcutStore.check("  My \t Site ", "example.com/a"))
        assertEquals(Checked.Ok("192.168.0.1", "http://192.168.0.1:8080"), ShortcutStore.check("", "192.168.0.1:8080"))
        assertEquals(Checked.Ok("[::1]", "http://[::1]:8080"), ShortcutStore.check("", "[::1]:8080"))
        // An @ in the path is not taken for credentials.
        assertEquals(Checked.Ok("a.com", "https://a.com/@user"), ShortcutStore.check("", "a.com/@user"))
        // A space, a dotless host, non-web schemes, user info and a path of 2048 more characters
        // are each refused with their own reason.
        for ((address, reason) in listOf(
            " " to "address-empty",
            "a b.com" to "address-invalid",
            "intranet" to "address-invalid",
            "javascript:alert(1)" to "scheme-not-allowed",
            "file:///x" to "scheme-not-allowed",
            "https://user:pw@example.com" to "has-credentials",
            "example.com/" + "x".repeat(2048) to "address-too-long",
        )) assertEquals(address, Checked.Refused(reason), ShortcutStore.check("n", address))
        // A 41-character name and a name holding a control character are refused.
        assertEquals(Checked.Refused("name-too-long"), ShortcutStore.check("x".repeat(41), "a.com"))
        assertEquals(Checked.Refused("name-invalid"), ShortcutStore.check("a\u0007", "a.com"))
    }

    @Test
    fun storeAddsEditsRemovesAndDropsWhatItCannotRead() {
        val memory = Memory()
        val store = ShortcutStore(memory)
        assertEquals("ok", store.add("One", "one.example"))
        assertEquals("ok", store.add("Two", "two.example"))
        val (one, two) = store.read()
        assertEquals("ok", store.edit(two.id, "Second", "https://two.example/b"))
        assertEquals(listOf("One", "Second"), store.read().map { it.name })
        // edit looks up the id before it checks the address, so a missing id is reported even when
        // the address is also bad.
        assertEquals("not-found", store.edit("missing", "x", "bad address"))
        assertEquals("address-invalid", store.edit(one.id, "x", "bad address"))
        assertEquals("ok", store.remove(one.id))
        assertEquals("not-found", store.remove(one.id))
        // read keeps only usable rows: the name with a double space, the second row with id b and
        // the bare 7 are dropped.
        memory.values[ShortcutStore.KEY] = """[{"id":"a","name":"My  Site","url":"https://a.com"},""" +
            """{"id":"b","name":"B","url":"https://b.com"},{"id":"b","name":"C","url":"https://c.com"},7]"""
        assertEquals(listOf("B"), store.read().map { it.name })
        // Stored text that is not JSON reads as an empty list.
        memory.values[ShortcutStore.KEY] = "not json"
        assertEquals(emptyList<Shortcut>(), store.read())
        // Once MAX_SHORTCUTS are stored, add refuses more; an empty address still reports
        // address-empty, so the address is checked before the count.
        repeat(ShortcutStore.MAX_SHORTCUTS) { assertEquals("ok", store.add("S$it", "s$it.example")) }
        assertEquals("too-many", store.add("More", "more.example"))
        assertEquals("address-empty", store.add("More", ""))
    }
}
