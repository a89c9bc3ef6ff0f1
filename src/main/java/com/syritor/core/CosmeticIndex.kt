/*
 * Holds element-hiding rules by the domains they name. A rule without domains is generic; one
 * with domains applies to a host under one of them, unless a "~" domain nearer the host excludes
 * it, as Domains decides for network rules.
 */
package com.syritor.core

/** Cosmetic rules: the selectors to hide, or to show again, on a page's host. */
internal class CosmeticIndex {
    private val generic = LinkedHashSet<String>()
    private val byDomain = HashMap<String, MutableList<Pair<Domains, String>>>()
    private val excludedOnly = ArrayList<Pair<Domains, String>>()

    /**
     * One rule: [domains] is the text before "##" or "#@#", [selector] the text after it. A rule
     * whose domain list is not valid is dropped. [show] needs no handling here: exceptions have
     * an index of their own.
     */
    fun add(domains: String, selector: String, show: Boolean) {
        if (selector.isEmpty()) return
        if (domains.isEmpty()) {
            generic.add(selector)
            return
        }
        val parsed = Domains.parse(domains.split(',')) ?: return
        val rule = parsed to selector
        if (parsed.included.isEmpty()) excludedOnly.add(rule)
        else for (name in parsed.included) byDomain.getOrPut(name) { ArrayList() }.add(rule)
    }

    /**
     * The selectors for [host]: its domain-specific ones, and the generic ones only when
     * [restore] is true.
     */
    fun selectors(host: String, restore: Boolean): MutableSet<String> {
        val found = LinkedHashSet<String>()
        if (restore) found.addAll(generic)
        for (suffix in hostSuffixes(host)) {
            byDomain[suffix]?.forEach { (domains, selector) -> if (domains.matches(host)) found.add(selector) }
        }
        excludedOnly.forEach { (domains, selector) -> if (domains.matches(host)) found.add(selector) }
        return found
    }
}
