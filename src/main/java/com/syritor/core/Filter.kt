/*
 * Holds one parsed ad-block rule and tests requests against it. Construction works out whether the
 * pattern is a plain literal and which exact host it is anchored to, if any. matches rejects early
 * on the party, page-domain and type options, then compares the pattern with the lowercased URL.
 * Literals are compared by substring tests and other patterns by a backtracking wildcard glob.
 * Host-anchored rules are tried at the host's start and after each of its dots.
 */
package com.syritor.core

/** One parsed filter, with the ABP pattern anchors split off from the text they match. */
internal data class Filter(
    /** The pattern body, with the ||, | and | anchors removed. */
    val pattern: String,
    /** ||: anchored at the start of a domain and its subdomains. */
    val anchoredHost: Boolean,
    /** |: anchored at the start of the URL. */
    val anchoredStart: Boolean,
    /** |: anchored at the end of the URL. */
    val anchoredEnd: Boolean,
    /** $third-party, $~third-party, or null for both. */
    val party: Boolean?,
    /** $domain=, or null when unrestricted. */
    val domains: Domains?,
    /** The resource types it applies to; empty means every type. */
    val types: Set<String>,
    /** The resource types it is exempt from. */
    val excludedTypes: Set<String>,
    val allow: Boolean,
) {
    /**
     * The domain an anchored filter can be looked up under — null when the pattern
     * has no exact domain name before a '/' or '^'.
     */
    val indexedHost: String?

    /** No wildcard and no separator, so a single substring search decides it. */
    private val literal: Boolean

    init {
        var host: String? = null
        if (anchoredHost) {
            val cut = pattern.indexOfFirst { it == '/' || it == '^' }
            val candidate = if (cut < 0) pattern else pattern.substring(0, cut)
            // Only a run ended by '/' or '^' that is a whole domain name can be indexed.
            if (candidate.length < pattern.length && domainName.matches(candidate)) host = candidate
        }
        indexedHost = host

        literal = !pattern.contains('*') && !pattern.contains('^')
    }

    /**
     * True when this filter matches a request for [target], written lowercased as
     * [lowerUrl], from a document on [page]. Every option must hold for it to count.
     */
    fun matches(page: ProtectionAddress, target: ProtectionAddress, lowerUrl: String, type: String?): Boolean {
        // A party of true requires a third-party request, where the page's site differs from the
        // target's; false requires the same site.
        party?.let { if (it != (page.site != target.site)) return false }
        domains?.let { if (!it.matches(page.host)) return false }

        if (type == null) {
            // An unknown type only satisfies a filter that restricts nothing.
            if (!allow && (types.isNotEmpty() || excludedTypes.isNotEmpty())) return false
        } else if (type in excludedTypes || types.isNotEmpty() && type !in types) {
            // An excluded type rejects the request even when the same type is also listed in
            // types.
            return false
        }

        if (!anchoredHost) {
            if (literal) {
                return when {
                    anchoredStart && anchoredEnd -> lowerUrl == pattern
                    anchoredStart -> lowerUrl.startsWith(pattern)
                    anchoredEnd -> lowerUrl.endsWith(pattern)
                    else -> lowerUrl.contains(pattern)
                }
            }
            return glob(lowerUrl, 0, !anchoredStart)
        }

        val hostStart = lowerUrl.indexOf("://") + 3
        // An indexed rule is tried only where its host would start as a suffix of the target host.
        // For target a.ads.example.com and indexed ads.example.com, that is two characters into
        // the host.
        indexedHost?.let { return glob(lowerUrl, hostStart + target.host.length - it.length, false) }
        // Try the pattern at the start of the host and after each of its dots.
        var offset = 0
        do {
            if (glob(lowerUrl, hostStart + offset, false)) return true
            // For host a.b.com, the offsets tried are 0, 2 and 4. After the last dot, indexOf
            // gives -1, the offset becomes 0 and the loop ends.
            offset = target.host.indexOf('.', offset) + 1
        } while (offset != 0)
        return false
    }

    /**
     * Does the pattern match [url] from [start]? With [search] it may also begin at
     * any later position.
     */
    private fun glob(url: String, start: Int, search: Boolean): Boolean {
        // Where a mismatch resumes: the pattern just after the last '*' (or its start
        // when searching), and the URL one past where that attempt began.
        var skipResume = if (search) 0 else -1
        var position = 0
        var skipTextResume = start
        var cursor = start
        while (true) {
            val token = pattern.getOrNull(position)
            // Running out of pattern is a match, unless an end anchor also requires the whole URL
            // to be consumed.
            if (token == null && (!anchoredEnd || cursor == url.length)) return true
            when {
                token == '*' -> {
                    position++
                    skipTextResume = cursor
                    skipResume = position
                }
                token == '^' && (cursor == url.length || isSeparator(url[cursor])) -> {
                    position++
                    if (cursor < url.length) cursor++
                }
                token != null && token != '^' && cursor < url.length && token == url[cursor] -> {
                    position++
                    cursor++
                }
                // A mismatch can only be rescued by a wildcard that will swallow
                // one more character.
                skipResume >= 0 && skipTextResume < url.length -> {
                    // Example: searching for ab in xab, a fails against x. The attempt restarts at
                    // URL position 1 with pattern position 0, and ab then matches.
                    skipTextResume++
                    cursor = skipTextResume
                    position = skipResume
                }
                else -> return false
            }
        }
    }
}
