/*
 * Classifies address-bar text as empty, a canonical web address, a search link or a refusal, and
 * checks whether a shown place still matches typed text. resolve sends anything with "://", and
 * anything whose part before the first `/`, `?` or `#` looks like a host, through webUrl. webUrl
 * checks the scheme, authority and port, percent-encodes the tail with escaped, and lets
 * java.net.URI confirm the result. keepsLocalPlace reuses plainForm and resolve, then falls back
 * to a bounded edit-distance test. The object holds no state.
 */
package com.syritor.core

import java.net.IDN
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

/** Turns address-bar input into a place to go, or says why it can't. */
object BrowserAddress {
    /**
     * Searches append the typed text to this base as a form-encoded q parameter.
     */
    private const val SEARCH_ENDPOINT = "https://www.google.com/search"

    sealed interface Resolution {
        /** Nothing was typed. */
        data object Empty : Resolution
        /** A ready-made web address: a full web link, a typed domain opened as HTTPS, or a search. */
        data class Open(val url: String) : Resolution
        /** Nothing safe to open: not a web scheme, embedded login data, or a malformed port. */
        data object Blocked : Resolution
        /** Something that looked like an address but isn't workable; don't silently search it. */
        data object Invalid : Resolution
    }

    /**
     * Decide where the bar should navigate. Full web links open as given, typed domains open as
     * HTTPS, and other ordinary text becomes a search.
     */
    fun resolve(input: String): Resolution {
        val text = input.trim()
        if (text.isEmpty()) return Resolution.Empty
        // Host-like part of the input: "example.com/a?b" gives "example.com", and cutting that at
        // the first colon turns "localhost:8080" into "localhost".
        val beforeSlash = text.takeWhile { it !in "/?#" }
        val scheme = beforeSlash.substringBefore(':')
        val hasWhitespace = text.any(Char::isWhitespace)
        if ("://" in text) return webUrl(text)?.let(Resolution::Open) ?: Resolution.Blocked
        // Dotted names, localhost and bracketed hosts count as typed domains; text with spaces
        // never does, so "how to open a.b" still searches.
        if (
            !hasWhitespace &&
            ("." in scheme || scheme == "localhost" || beforeSlash.startsWith("["))
        ) {
            val https = "https://$text"
            // A host-like entry that webUrl rejects is never searched: it is Blocked if it carries
            // '@', otherwise Invalid.
            return webUrl(https)?.let(Resolution::Open)
                ?: if ('@' in text) Resolution.Blocked else Resolution.Invalid
        }
        if (text.startsWith("/") || text.startsWith("~")) return Resolution.Invalid
        // Single words such as "mailto:x" or "user@host" are refused rather than searched.
        if (!hasWhitespace && ('@' in text || ':' in text)) return Resolution.Blocked
        return Resolution.Open(
            "$SEARCH_ENDPOINT?q=${URLEncoder.encode(text, Charsets.UTF_8.name())}",
        )
    }

    /** The underlying destination for non-searching callers. */
    fun destination(input: String): String? = (resolve(input) as? Resolution.Open)?.url

    /** Trimmed, NFC-normalized, lower-cased form of a place for comparison. */
    private fun plainForm(text: String): String =
        Normalizer.normalize(text.trim(), Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /**
     * Whether the shown place still matches what was typed: the same text, the file name within
     * the typed text, a shared leading path, or a close spelling.
     */
    fun keepsLocalPlace(input: String, shown: String, name: String): Boolean {
        val typed = plainForm(input)
        val location = plainForm(shown)
        val fileName = plainForm(name)
        // An empty side never matches, whatever the file name.
        if (typed.isEmpty() || location.isEmpty()) return false
        if (typed == location) return true
        val dot = fileName.lastIndexOf('.')
        // The file-name test runs only when the name has a dot that is neither first nor last, as
        // in "notes.txt".
        if (dot > 0 && dot < fileName.length - 1) {
            // '+' is kept as %2B so decoding leaves it as a plus instead of turning it into a
            // space.
            val raw = typed.replace("+", "%2B")
            val decoded = try {
                plainForm(URLDecoder.decode(raw, "UTF-8"))
            } catch (e: IllegalArgumentException) {
                // Input the decoder rejects is only compared as typed.
                typed
            }
            if (fileName in typed || fileName in decoded) return true
        }
        // The typed text may start with the shown place's leading part up to its first `/`.
        val slash = location.indexOf('/')
        // The prefix test needs a '/' in the shown place and is skipped when resolve would block
        // it; a bare "/" prefix is too short to count.
        if (resolve(shown) != Resolution.Blocked && slash >= 0) {
            val prefix = location.substring(0, slash + 1).filterNot { it.isWhitespace() }
            if (prefix.length > 1 && typed.filterNot { it.isWhitespace() }.startsWith(prefix)) {
                return true
            }
        }
        // Otherwise accept close spellings: an edit distance of at most a third of the shown length.
        val typedPoints = typed.codePoints().toArray()
        val locationPoints = location.codePoints().toArray()
        // Longer text counts as no match, which keeps the quadratic table work bounded.
        if (typedPoints.size > 4096 || locationPoints.size > 4096) return false
        // Single-row Levenshtein: row[j] is the distance from the typed prefix to the first j
        // shown code points, and diagonal carries the previous row's row[j-1].
        val row = IntArray(locationPoints.size + 1) { it }
        for (i in 1..typedPoints.size) {
            var diagonal = row[0]
            row[0] = i
            for (j in 1..locationPoints.size) {
                val above = row[j]
                if (typedPoints[i - 1] != locationPoints[j - 1]) {
                    diagonal = minOf(diagonal, minOf(above, row[j - 1])) + 1
                }
                row[j] = diagonal
                diagonal = above
            }
        }
        // "exmaple.com" against "example.com" has distance 2, and 2*3=6 <= 11, so it matches.
        return row[locationPoints.size] * 3 <= locationPoints.size
    }

    /** Percent-encodes UTF-8 bytes outside printable ASCII and characters URIs don't allow as-is. */
    private fun escaped(text: String): String = buildString {
        // Escaping is per byte, so "é" becomes "%C3%A9". A '%' already in the text passes through,
        // which leaves existing escapes unchanged.
        for (byte in text.toByteArray()) {
            val value = byte.toInt() and 0xFF
            val character = value.toChar()
            val printable = value in 33..126 && character !in "\"<>\\^`{|}"
            if (printable) {
                append(character)
            } else {
                append('%')
                append("%02X".format(value))
            }
        }
    }

    /** One canonical form of a web address, or null if it can't be opened safely. */
    fun webUrl(text: String): String? {
        val splitAt = text.indexOf("://")
        if (splitAt <= 0) return null
        val scheme = text.substring(0, splitAt).lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http") return null
        val rest = text.substring(splitAt + 3)
        val authority = rest.takeWhile { it !in "/?#" }
        val tail = rest.substring(authority.length)
        // An empty authority, login data or whitespace makes the address unusable.
        if (authority.isEmpty() || '@' in authority || authority.any(Char::isWhitespace)) return null
        val host: String
        val port: String
        // A bracketed host keeps its brackets and skips IDN, and whatever follows ']' is treated
        // as the port.
        if (authority.startsWith("[")) {
            val end = authority.indexOf(']')
            if (end < 0) return null
            host = authority.substring(0, end + 1)
            port = authority.substring(end + 1)
        } else {
            // The last colon splits off the port, so "example.com:8080" gives host "example.com"
            // and port ":8080".
            val at = authority.lastIndexOf(':')
            var split = authority
            var portPart = ""
            if (at >= 0) {
                split = authority.substring(0, at)
                portPart = authority.substring(at)
            }
            host = try {
                // Unicode labels become ASCII, and a name IDN refuses turns the whole result into
                // null.
                IDN.toASCII(split, IDN.ALLOW_UNASSIGNED)
            } catch (e: IllegalArgumentException) {
                return null
            }
            port = portPart
        }
        if (host.isEmpty()) return null
        if (port.isNotEmpty()) {
            // The port must be a colon followed by one to five digits.
            if (port.length > 6 || port == ":" || port.drop(1).any { !it.isDigit() }) return null
        }
        // Strict grammar is decided here; java.net.URI has the final say on the assembled address.
        val candidate = "$scheme://${host.lowercase(Locale.ROOT)}$port${escaped(tail)}"
        return try {
            val parsed = URI(candidate)
            // The address is refused if URI finds no server host or finds any user info in the
            // assembled form.
            if (parsed.host.isNullOrEmpty() || parsed.rawUserInfo != null) null else candidate
        } catch (e: URISyntaxException) {
            null
        }
    }

    /** Whether the address uses the http or https scheme. */
    fun isWeb(url: String?): Boolean =
        url?.substringBefore("://", "")?.lowercase(Locale.ROOT).let { it == "http" || it == "https" }
}
