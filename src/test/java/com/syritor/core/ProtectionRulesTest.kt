/*
 * Exercises ProtectionRules built from lists of filter lines. It covers domain lists with ~
 * exclusions, network filters and their options, exceptions against $important, element-hiding
 * selectors per page, and FilterIndex lookup. The blocks helper defaults to a script request from
 * a news.example.com page in Aggressive mode.
 */
package com.syritor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtectionRulesTest {
    /**
     * If parse returns null, the !! fails the test at once.
     */
    private fun address(url: String) = ProtectionAddress.parse(url)!!
    private val page = address("https://news.example.com/story")

    private fun ProtectionRules.blocks(url: String, type: String? = "script", from: ProtectionAddress = page, mode: ProtectionMode = ProtectionMode.Aggressive) =
        blocks(mode, from, address(url), type)

    @Test
    fun domainsMatchSuffixesAndTheNearestListingWins() {
        // The longer ~ads.example.com listing overrides example.com for its subdomains, and a
        // suffix must start at a label, so notexample.com does not match.
        val domains = Domains.parse(listOf("example.com", "~ads.example.com"))!!
        assertTrue(domains.matches("a.example.com"))
        assertFalse(domains.matches("x.ads.example.com"))
        assertFalse(domains.matches("notexample.com"))
        // A list of exclusions only matches every other domain, and a name with a space makes
        // parse return null.
        assertTrue(Domains.parse(listOf("~a.com"))!!.matches("b.com"))
        assertNull(Domains.parse(listOf("Bad Domain")))
    }

    @Test
    fun networkRulesBlockByPatternPartyDomainAndType() {
        // Lines starting with ! are comments and add no rule.
        val rules = ProtectionRules(sequenceOf(
            "! comment",
            "||ads.example^",
            "/banner/*/img^\$image",
            "||tracker.test^\$third-party",
            "||widgets.test^\$domain=news.example.com|~sports.news.example.com",
            "|https://start.test/only|",
        ))
        // || matches the host or any of its subdomains, so cdn.ads.example is blocked.
        assertTrue(rules.blocks("https://cdn.ads.example/x.js"))
        // $image blocks only image requests, and a request with a null type is not taken as an
        // image.
        assertTrue(rules.blocks("https://img.test/banner/1/img?x=1", "image"))
        assertFalse(rules.blocks("https://img.test/banner/1/img?x=1", "script"))
        assertFalse(rules.blocks("https://img.test/banner/1/img?x=1", null))
        assertTrue(rules.blocks("https://tracker.test/p"))
        assertFalse(rules.blocks("https://tracker.test/p", from = address("https://www.tracker.test/")))
        // $domain= applies on news.example.com but not on the excluded sports.news.example.com.
        assertTrue(rules.blocks("https://widgets.test/w.js"))
        assertFalse(rules.blocks("https://widgets.test/w.js", from = address("https://sports.news.example.com/")))
        // A | at both ends needs the whole URL to match, so a longer path is not blocked.
        assertTrue(rules.blocks("https://start.test/only"))
        assertFalse(rules.blocks("https://start.test/only/more"))
        // Off mode blocks nothing, even for a listed host.
        assertFalse(rules.blocks("https://cdn.ads.example/x.js", mode = ProtectionMode.Off))
        assertFalse(rules.blocks("https://ads.example.com/x.js", from = address("https://www.ads.example.com/"), mode = ProtectionMode.Standard))
    }

    @Test
    fun exceptionsAllowUnlessTheBlockIsImportant() {
        val rules = ProtectionRules(sequenceOf(
            "||cdn.test^",
            "@@||cdn.test/ok/",
            "||strict.test^\$important",
            "@@||strict.test^",
            "@@||trusted.example^\$document",
            "@@||x.test^\$unknown-option",
        ))
        // The @@ exception allows cdn.test/ok/ while other cdn.test paths stay blocked, and
        // $important keeps strict.test blocked despite its exception.
        assertTrue(rules.blocks("https://cdn.test/ads/a.js"))
        assertFalse(rules.blocks("https://cdn.test/ok/a.js"))
        assertTrue(rules.blocks("https://strict.test/a.js"))
        // $document on trusted.example lifts blocking for requests made from its pages.
        assertFalse(rules.blocks("https://cdn.test/ads/a.js", from = address("https://www.trusted.example/")))
        // The exception with an unknown option is counted once as unsupported.
        assertEquals(1, rules.unsupportedNetworkExceptions)
    }

    @Test
    fun elementHidingFollowsDomainsExceptionsAndGenerichide() {
        val rules = ProtectionRules(sequenceOf(
            "##.generic-ad",
            "example.com,~shop.example.com##.site-ad",
            "~quiet.example.com##.not-quiet",
            "news.example.com#@#.generic-ad",
            "@@||plain.example^\$generichide",
            "@@||open.example^\$document",
        ))
        // On news.example.com the #@# exception removes .generic-ad, while .site-ad and .not-quiet
        // still apply.
        assertEquals(setOf("site-ad", "not-quiet").map { ".$it" }.toSet(), rules.selectors(page))
        assertEquals(setOf(".generic-ad", ".site-ad", ".not-quiet"), rules.selectors(address("https://www.example.com/")))
        // shop.example.com is excluded from .site-ad; the assert sets .not-quiet aside.
        assertEquals(setOf(".generic-ad"), rules.selectors(address("https://shop.example.com/")).minus(".not-quiet"))
        // On quiet.example.com, only .not-quiet is dropped.
        assertEquals(setOf(".generic-ad", ".site-ad"), rules.selectors(address("https://quiet.example.com/")))
        // $generichide drops .generic-ad but keeps .not-quiet, which names a domain only by
        // exclusion; $document hides nothing at all.
        assertEquals(setOf(".not-quiet"), rules.selectors(address("https://www.plain.example/")))
        assertTrue(rules.selectors(address("https://open.example/")).isEmpty())
    }

    @Test
    fun filterIndexFindsFiltersByHostGramAndShortPattern() {
        val index = FilterIndex()
        index.addPlainHost("plain.test")
        index.add(Filter("ads.test/x", true, false, false, null, null, emptySet(), emptySet(), false))
        index.add(Filter("banner", false, false, false, null, null, emptySet(), emptySet(), false))
        index.add(Filter("a*b", false, false, false, null, null, emptySet(), emptySet(), false))
        // The index is given the lowercased URL, so BANNER.png matches the banner filter.
        fun matches(url: String) = address(url).let { index.matches(page, it, it.url.lowercase(), null) }
        assertTrue(matches("https://sub.plain.test/"))
        // ads.test/x needs /x right after the host, and in a*b any text may stand between a and b.
        assertTrue(matches("https://www.ads.test/x/1"))
        assertFalse(matches("https://www.ads.test/y"))
        assertTrue(matches("https://img.test/BANNER.png"))
        assertTrue(matches("https://q.test/za-b"))
        assertFalse(matches("https://q.test/zz"))
        assertEquals("subdocument", protectionResourceType("iframe"))
        assertEquals("object", protectionResourceType("embed"))
        assertNull(protectionResourceType("document"))
    }
}
