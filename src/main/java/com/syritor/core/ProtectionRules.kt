/*
 * The constructor sorts each filter line into one of several indexes. Cosmetic lines go to hide or
 * show, and network lines are parsed by addNetwork into plain-host blocks, normal blocks,
 * important blocks, allows, whole-page allows or generichide allows. blocks checks important
 * blocks first, then normal blocks, and lets allows or a whole-page allow override the normal
 * ones. selectors reads the same page allows, then subtracts exception selectors from hiding
 * selectors.
 */
package com.syritor.core

/**
 * Network and element-hiding rules parsed from filter list lines.
 * Extended-CSS and scriptlet rules are skipped.
 */
class ProtectionRules(lines: Sequence<String>) {
    private val blocks = FilterIndex()
    private val allows = FilterIndex()
    private val importantBlocks = FilterIndex()
    private val pageAllows = FilterIndex()
    private val genericHideAllows = FilterIndex()
    private val hide = CosmeticIndex()
    private val show = CosmeticIndex()
    /**
     * Counts exception lines that were dropped because of an option or form that this parser
     * skips.
     */
    var unsupportedNetworkExceptions = 0
        private set

    init {
        for (text in lines) {
            if (text.isEmpty() || text.startsWith('!') || text.startsWith('[')) continue
            // "#@#" is tested first, so a line containing both markers is read as an exception.
            val marker = if ("#@#" in text) "#@#" else "##"
            val position = text.indexOf(marker)
            if (position >= 0) {
                val show = marker == "#@#"
                (if (show) this.show else hide).add(
                    text.substring(0, position),
                    text.substring(position + marker.length),
                    show
                )
            } else if ("#?#" !in text && "#$#" !in text) {
                addNetwork(text)
            }
        }
    }

    private fun addNetwork(line: String) {
        val exception = line.startsWith("@@")
        val text = line.removePrefix("@@")
        // Shortcut for lines like "||ads.example^" without options; the host must already be
        // lowercase to match domainName, so mixed-case hosts take the general path.
        if (!exception && text.startsWith("||") && text.endsWith('^')) {
            val host = text.substring(2, text.length - 1)
            if (host.matches(domainName)) {
                blocks.addPlainHost(host.lowercase())
                return
            }
        }
        val separator = text.lastIndexOf('$')
        val urlText = if (separator >= 0) text.substring(0, separator) else text
        // Regular-expression rules are not supported.
        if (text.startsWith('/') && (text.endsWith('/') || urlText.endsWith('/')) && text.length > 1) {
            if (exception) unsupportedNetworkExceptions++
            return
        }
        val anchorHost = urlText.startsWith("||")
        val anchorStart = !anchorHost && urlText.startsWith('|')
        // "example|" anchors the end; a lone "|" does not.
        val anchorEnd = urlText.endsWith('|') && urlText.length > 1
        val pattern = urlText.removePrefix(if (anchorHost) "||" else "|")
            .removeSuffix("|").lowercase()
        val include = linkedSetOf<String>()
        val exclude = linkedSetOf<String>()
        var thirdParty: Boolean? = null
        var domains: Domains? = null
        var generic = false
        var important = false
        // substringAfterLast returns "" when there is no '$', giving one empty option that is
        // skipped.
        for (option in text.substringAfterLast('$', "").split(',')) {
            if (option.isEmpty()) continue
            // "important" is honoured only on blocking rules; on an exception it falls through and
            // drops the line.
            if (!exception && option == "important") {
                important = true
                continue
            }
            // Redirect and rewrite options are ignored, so those lines still block like plain
            // rules.
            if (!exception && (option.startsWith("redirect=") || option.startsWith("rewrite="))) {
                continue
            }
            when {
                // thirdParty stays null when the rule applies to both first- and third-party
                // requests.
                option == "third-party" || option == "~third-party" -> thirdParty = option == "third-party"
                option.startsWith("domain=") -> {
                    // A domain list that Domains.parse rejects drops the whole line.
                    domains = Domains.parse(option.substringAfter('=').split('|'))
                    if (domains == null) {
                        if (exception) unsupportedNetworkExceptions++
                        return
                    }
                }
                // "~image" excludes images and "image" includes them.
                option.removePrefix("~") in resourceTypes ->
                    (if (option.startsWith('~')) exclude else include).add(option.removePrefix("~"))
                exception && option == "generichide" -> generic = true
                // These exception options are accepted but add nothing to the filter.
                exception && (option == "csp" || option == "redirect-rule") -> {}
                else -> {
                    if (exception) unsupportedNetworkExceptions++
                    return
                }
            }
        }
        val filter = Filter(
            pattern, anchorHost, anchorStart, anchorEnd, thirdParty, domains,
            include, exclude, exception
        )
        // A generichide exception only switches off generic hiding and never allows requests.
        if (generic) {
            genericHideAllows.add(filter)
            return
        }
        // A $document exception allows the whole page, and it may also be added to allows below.
        if (exception && "document" in include) {
            pageAllows.add(filter)
        }
        // Rules limited to popup, document and websocket types go no further.
        if (include.isNotEmpty() && include.all { it == "popup" || it == "document" || it == "websocket" }) return
        (if (exception) allows else if (important) importantBlocks else blocks).add(filter)
    }

    /**
     * Whether a request for [target] made by [page] is blocked under [mode].
     * Standard leaves requests to the page's own site alone.
     */
    fun blocks(
        mode: ProtectionMode,
        page: ProtectionAddress,
        target: ProtectionAddress,
        type: String?
    ): Boolean {
        if (mode == ProtectionMode.Off ||
            (mode == ProtectionMode.Standard && page.site == target.site)
        ) return false
        val candidate = target.url.lowercase()
        // Important blocks cannot be overridden by allows or page allows.
        if (importantBlocks.matches(page, target, candidate, type)) return true
        return blocks.matches(page, target, candidate, type) &&
            !allows.matches(page, target, candidate, type) &&
            !pageAllows.matches(page, page, page.url.lowercase(), "document")
    }

    // Selectors to hide on the page, minus its exceptions; none when the page is allowed entirely.
    fun selectors(page: ProtectionAddress): Set<String> = if (
        pageAllows.matches(page, page, page.url.lowercase(), "document")
    ) {
        emptySet()
    } else {
        // False when a generichide exception matches the page; it is passed to hide.selectors as
        // its second argument.
        val restore = !genericHideAllows.matches(page, page, page.url.lowercase(), "document")
        hide.selectors(page.host, restore)
            .also { it.removeAll(show.selectors(page.host, true)) }
    }
}

/*
 * Shared helpers for the protection rules: the resource types that filter options may name, a
 * pattern for plain domain names, a walk over a host's parent domains, a mapping from request
 * destinations to rule types, and the token separator test.
 */
internal val resourceTypes = setOf(
    "script", "image", "stylesheet", "font", "media", "subdocument", "xmlhttprequest",
    "object", "ping", "websocket", "other", "document", "popup"
)

/**
 * Lowercase only, so "Ads.example" does not match.
 */
internal val domainName = Regex("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*")

/**
 * "a.b.com" yields "a.b.com", "b.com" and "com", then stops when no dot remains.
 */
internal fun hostSuffixes(host: String) = generateSequence(host) {
    it.substringAfter('.', "").ifEmpty { null }
}

/**
 * Destinations without a rule type, such as "document", give null; "embed" maps to "object", while
 * audio and video map to "media".
 */
fun protectionResourceType(destination: String?) = when (destination) {
    "iframe", "frame" -> "subdocument"
    "object", "script", "image", "font" -> destination
    "audio", "video", "embed" -> if (destination == "embed") "object" else "media"
    "style" -> "stylesheet"
    else -> null
}

/** Whether [character] separates tokens in a lowercased URL: anything but a-z, 0-9 and `_-.%`. */
internal fun isSeparator(character: Char) =
    character !in 'a'..'z' && character !in "0123456789_-.%"
