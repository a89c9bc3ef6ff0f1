/*
 * Keeps a list of new-tab shortcuts as one JSON array string in a KeyValues under KEY. read parses
 * that string and keeps only entries that check accepts unchanged and that have a non-empty,
 * unique id. add, edit and remove each read the whole list, change it and hand it to write, so
 * every change also drops whatever read discarded. Results are short string codes: "ok",
 * "not-found", "too-many" or a reason from check, which sits in the companion and needs no store.
 */
package com.syritor.core

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shortcuts for the new-tab page, stored as JSON text under [KEY].
 */
class ShortcutStore(private val values: KeyValues) {

    /**
     * Only the first MAX_SHORTCUTS array slots are looked at, so if some of them are dropped,
     * valid entries stored further back are never picked up.
     */
    fun read(): List<Shortcut> {
        val array = try {
            val stored = values.text(KEY) ?: return emptyList()
            JSONArray(stored)
        } catch (e: JSONException) {
            // An unreadable list counts as empty.
            return emptyList()
        }
        val shortcuts = mutableListOf<Shortcut>()
        // Holds the ids already accepted, so when ids repeat, the earliest array entry wins.
        val ids = mutableSetOf<String>()
        for (index in 0 until minOf(array.length(), MAX_SHORTCUTS)) {
            // Elements that are not objects are skipped, and missing keys read as empty strings,
            // so a missing url fails check and a missing id fails the id test.
            val entry = array.optJSONObject(index) ?: continue
            val shortcut = Shortcut(entry.optString("id"), entry.optString("name"), entry.optString("url"))
            // check can rewrite its input, so only entries already in its output form survive: a
            // stored name "My  Site" flattens to "My Site" and is dropped, and so is an empty
            // stored name, which check replaces with the host. A name filled in from the host is
            // held to no length, so a refused entry is checked again with no name: it stays only
            // where its name is the host's.
            val checked = (check(shortcut.name, shortcut.url) as? Checked.Ok ?: check("", shortcut.url) as? Checked.Ok) ?: continue
            // Whatever breaks the rules on reading, or has a repeated or empty id, is skipped.
            if (checked.name != shortcut.name || checked.url != shortcut.url ||
                shortcut.id.isEmpty() || !ids.add(shortcut.id)
            ) {
                continue
            }
            shortcuts.add(shortcut)
        }
        return shortcuts
    }

    /**
     * Validation runs before the size check, so an invalid address reports its own reason even
     * when the list is full. Each call makes a new random id, so adding the same pair twice gives
     * two entries.
     */
    fun add(name: String, address: String): String {
        val checked = check(name, address)
        if (checked is Checked.Refused) {
            return checked.reason
        }
        // Checked has only Ok and Refused, so this cast always succeeds here.
        val ok = checked as Checked.Ok
        // The limit counts what read keeps, so entries dropped on reading free slots and vanish
        // from storage on this write.
        val current = read()
        if (current.size >= MAX_SHORTCUTS) {
            return "too-many"
        }
        write(current + Shortcut(UUID.randomUUID().toString(), ok.name, ok.url))
        return "ok"
    }

    /**
     * Changes an existing shortcut. The new values are checked as when adding.
     */
    fun edit(id: String, name: String, address: String): String {
        // The id is looked up before validation, so an unknown id reports "not-found" even with
        // invalid input. An edited entry keeps its id and position.
        val current = read().toMutableList()
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) {
            return "not-found"
        }
        val checked = check(name, address)
        if (checked is Checked.Refused) {
            return checked.reason
        }
        val ok = checked as Checked.Ok
        current[index] = Shortcut(id, ok.name, ok.url)
        write(current)
        return "ok"
    }

    fun remove(id: String): String {
        val current = read()
        if (current.none { it.id == id }) {
            return "not-found"
        }
        write(current.filterNot { it.id == id })
        return "ok"
    }

    /** Deletes the stored list. */
    fun removeAll() {
        values.setText(KEY, null)
    }

    /**
     * The whole stored string is replaced, in list order, using the same three keys read expects.
     */
    private fun write(shortcuts: List<Shortcut>) {
        val array = JSONArray()
        for (shortcut in shortcuts) {
            array.put(
                JSONObject()
                    .put("id", shortcut.id)
                    .put("name", shortcut.name)
                    .put("url", shortcut.url),
            )
        }
        values.setText(KEY, array.toString())
    }

    /** The result of a check: either a shortcut that may be stored, or the reason it may not. */
    sealed interface Checked {
        data class Ok(val name: String, val url: String) : Checked
        /**
         * The reason strings are the codes that add and edit return as they are.
         */
        data class Refused(val reason: String) : Checked
    }

    companion object {
        const val KEY = "cabin.new_tab.shortcuts"

        /**
         * Caps both how many entries read keeps and when add refuses; edit never changes the
         * count.
         */
        const val MAX_SHORTCUTS = 12

        /**
         * Applied to the trimmed typed address and again to the URL from webUrl, which may be
         * longer once a scheme is added.
         */
        const val MAX_ADDRESS_LENGTH = 2048
        /**
         * Measured after whitespace is collapsed; a name filled in from the host is not held to
         * it.
         */
        const val MAX_NAME_LENGTH = 40

        fun check(typedName: String, typedAddress: String): Checked {
            // Only spaces and tabs are trimmed, so a trailing newline stays and is refused as a
            // control character.
            val address = typedAddress.trim { it == ' ' || it == '\t' }
            if (address.isEmpty()) {
                return Checked.Refused("address-empty")
            }
            if (address.length > MAX_ADDRESS_LENGTH) {
                return Checked.Refused("address-too-long")
            }
            // Control characters and spaces make the address invalid.
            if (address.any { it.code < 0x20 || it.code == 0x7F } || address.contains(' ')) {
                return Checked.Refused("address-invalid")
            }

            // The scheme is compared case-insensitively, and the address keeps its typed case.
            val withScheme = if ("://" in address) {
                when (address.substringBefore("://").lowercase()) {
                    "http", "https" -> {}
                    // These include "file://" and "content://".
                    else -> return Checked.Refused("scheme-not-allowed")
                }
                address
            } else if (looksLikeOtherScheme(address)) {
                // "javascript:alert(1)" has no "//" after it. Nor does a "mailto:".
                return Checked.Refused("scheme-not-allowed")
            } else {
                val host = address.takeWhile { it !in "/?#:" }.lowercase()
                val scheme = if (host == "localhost" || isIpAddress(host)) "http://" else "https://"
                "$scheme$address"
            }

            // Login data in the address is refused.
            if ("@" in withScheme.substringAfter("://").takeWhile { it !in "/?#" }) {
                // Only the part before the first '/', '?' or '#' is searched, so an "@" in a path
                // such as "a.com/@user" passes.
                return Checked.Refused("has-credentials")
            }
            // When webUrl returns null the address is refused; the checks below look at the URL it
            // returns, not at the typed text.
            val url = BrowserAddress.webUrl(withScheme) ?: return Checked.Refused("address-invalid")
            val host = url.substringAfter("://").takeWhile { it !in "/?#" }
            // A host needs a dot, a leading "localhost" or a colon (a port or IPv6), so a bare
            // single-word host is refused.
            if ("." !in host && !host.startsWith("localhost") && ":" !in host) {
                return Checked.Refused("address-invalid")
            }
            if (url.length > MAX_ADDRESS_LENGTH) {
                return Checked.Refused("address-too-long")
            }

            // Tab and line feed count as spaces in the name; other control characters do not.
            if (typedName.replace('\t', ' ').replace('\n', ' ').any { it.code < 0x20 || it.code == 0x7F }) {
                return Checked.Refused("name-invalid")
            }
            // Collapses runs of whitespace and drops it at both ends: "  My   Site " becomes "My
            // Site".
            val flattened = typedName.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            if (flattened.length > MAX_NAME_LENGTH) {
                return Checked.Refused("name-too-long")
            }
            // An empty name is not refused; the host then serves as the name.
            val name = flattened.ifEmpty {
                // "[::1]:8080" gives the name "[::1]" and "example.com:8443" gives "example.com".
                if (host.startsWith("[")) host.substringBefore("]") + "]" else host.substringBefore(':')
            }
            return Checked.Ok(name, url)
        }

        /** Recognises IPv4 addresses and bracketed IPv6 addresses, for which "http" is added
         *  instead of "https". */
        private fun isIpAddress(host: String): Boolean {
            // Any host starting with '[' counts; its contents are not inspected.
            if (host.startsWith("[")) {
                return true
            }
            val parts = host.split(".")
            return parts.size == 4 && parts.all { it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) && it.toInt() <= 255 }
        }

        /** When the address has only letters before a colon, it is another scheme: mailto:,
         *  tel:, javascript:, intent:. A colon before a port number ("host:8080/path") is
         *  followed by digits instead. */
        private fun looksLikeOtherScheme(address: String): Boolean {
            val colon = address.indexOf(':')
            // colon <= 0 covers both no colon at all (-1) and a colon in the first position.
            if (colon <= 0 || !address.substring(0, colon).all(Char::isLetter)) {
                return false
            }
            val afterColon = address.substring(colon + 1).takeWhile { it !in "/?#" }
            // "mailto:x@y" leaves "x@y", which has non-digits, so it counts as a scheme.
            // "host:8080/p" leaves "8080", so it does not, and "tel:" leaves nothing, so it does.
            return afterColon.isEmpty() || afterColon.any { !it.isDigit() }
        }
    }
}
