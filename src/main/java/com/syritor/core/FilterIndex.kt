/*
 * Sorts filters into buckets so that each request tests only likely candidates. Filters with an
 * indexed host go under that host. Filters whose longest literal chunk is shorter than four
 * characters are always tested. All other filters go under one four-character gram of that chunk.
 * Matching walks the target host's suffixes, then the short list, then each gram of the lowercased
 * address.
 */
package com.syritor.core

class FilterIndex {
    private val hosts = HashMap<String, MutableList<Filter>>()
    private val grams = HashMap<Int, MutableList<Filter>>()
    private val shortFilters = ArrayList<Filter>()
    private val plainHosts = HashSet<String>()

    fun addPlainHost(host: String) { plainHosts.add(host) }

    internal fun add(filter: Filter) {
        val host = filter.indexedHost
        if (host != null) { hosts.getOrPut(host) { ArrayList() }.add(filter); return }
        // split always returns at least one piece, so maxByOrNull is never null; for "ad*banner^"
        // the chunk is "banner".
        val chunk = filter.pattern.split('*', '^').maxByOrNull { it.length }!!
        if (chunk.length < 4) { shortFilters.add(filter); return }
        // A five-character chunk yields two grams, and the filter joins whichever of their buckets
        // is smallest at this moment.
        val bucket = (0..chunk.length - 4)
            .map { gram(chunk, it) }
            .minByOrNull { grams[it]?.size ?: 0 }!!
        grams.getOrPut(bucket) { ArrayList() }.add(filter)
    }

    private fun matchesAny(
        list: List<Filter>?, page: ProtectionAddress, target: ProtectionAddress, lower: String, type: String?
    ) = list?.any { it.matches(page, target, lower, type) } ?: false

    fun matches(page: ProtectionAddress, target: ProtectionAddress, lower: String, type: String?): Boolean {
        for (host in hostSuffixes(target.host)) {
            if (host in plainHosts || matchesAny(hosts[host], page, target, lower, type)) return true
        }
        if (matchesAny(shortFilters, page, target, lower, type)) return true
        if (grams.isEmpty()) return false
        // seen stops a repeated gram from testing its bucket twice.
        val seen = HashSet<Int>()
        for (i in 0..lower.length - 4) {
            val gram = gram(lower, i)
            val bucket = grams[gram] ?: continue
            if (seen.add(gram) && matchesAny(bucket, page, target, lower, type)) return true
        }
        return false
    }

    private fun gram(text: String, i: Int) =
        (text[i].code shl 24) xor (text[i + 1].code shl 16) xor (text[i + 2].code shl 8) xor text[i + 3].code
}
