/*
 * Decides whether a page's host falls under a filter's domain option. The option's words are
 * parsed once into included and excluded name sets, which matches then consults suffix by suffix.
 */
package com.syritor.core

/**
 * A domain restriction: a host is listed when one of its dot-suffixes appears in
 * [included] (or [included] is empty, meaning everything not excluded), and is
 * rejected when one appears in [excluded]. "example.com" therefore matches
 * "example.com", "a.example.com" and "a.b.example.com" but not "notexample.com",
 * and "~nonexistent.com" beneath "example.com" drops that subdomain while the rest
 * of the list still applies. [parse] validates each entry, so matching is exact
 * rather than prefix or substring.
 */
internal class Domains private constructor(
    val included: Set<String>,
    val excluded: Set<String>,
) {
    fun matches(host: String): Boolean {
        for (suffix in hostSuffixes(host)) {
            when {
                // The most specific listing wins: an exclusion on a subdomain drops it
                // even when its parent is enabled, and vice versa.
                excluded.contains(suffix) -> return false
                included.contains(suffix) -> return true
            }
        }
        // Reached only when no suffix of the host is listed either way. A list holding only
        // exclusions, like ~a.com, then accepts the host, while any list with an inclusion rejects
        // it.
        return included.isEmpty()
    }

    companion object {
        /** Null when any entry is not a valid domain name, so the whole list is invalid. */
        fun parse(words: List<String>): Domains? {
            val included = mutableSetOf<String>()
            val excluded = mutableSetOf<String>()
            for (word in words) {
                val name = word.removePrefix("~").lowercase()
                if (!domainName.matches(name)) return null
                if (word.startsWith('~')) excluded.add(name) else included.add(name)
            }
            // A name given both plain and with ~ lands in both sets; matches tests excluded first,
            // so the exclusion wins.
            return Domains(included, excluded)
        }
    }
}
