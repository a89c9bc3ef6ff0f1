/*
 * Tracks which document a tab is showing and counts the resource requests the ad engine blocks for
 * it. The navigation callbacks swap in a new immutable Document snapshot under the object's lock,
 * or copy it, while block, displayedPage and count read the volatile snapshot without locking.
 * Every fresh Document gets its own counter, so count restarts on navigation while the profile's
 * blocked total keeps growing.
 */
package com.syritor

import com.syritor.core.ProtectionAddress
import com.syritor.core.ProtectionMode
import com.syritor.core.protectionResourceType
import java.util.concurrent.atomic.AtomicInteger

internal class ProtectionTab(
    private val engine: AdProtection,
    val profile: ProtectionProfile,
) {
    @Volatile
    private var document = Document(page = null, committed = true)

    val count: Int get() = document.count.get()

    // Arriving at the URL of the current document keeps it unless newRequest is set;
    // started() only begins a new document once the current one has committed.
    @Synchronized
    fun arriving(url: String?, newRequest: Boolean = false) {
        val page = ProtectionAddress.parse(url)
        // An unparsable url gives a null page, which replaces any real page but keeps an existing
        // null-page document.
        if (newRequest || document.page?.url != page?.url) document = Document(page)
    }

    @Synchronized
    fun started(url: String?) {
        if (document.committed) arriving(url)
    }

    @Synchronized
    fun committed(url: String?) {
        // Commits only a pending document whose page matches the parsed url; a later or stray
        // commit is ignored.
        if (!document.committed && document.page?.url == ProtectionAddress.parse(url)?.url) {
            document = document.copy(committed = true)
        }
    }

    fun displayedPage(visibleUrl: String?): ProtectionAddress? {
        val current = document
        if (!current.committed || current.failed) return null
        val page = current.page ?: return null
        return page.takeIf {
            // The raw string is tried first, then the parsed form, so a visibleUrl written
            // differently but parsing to the same url still matches.
            it.url == visibleUrl ||
                it.url == ProtectionAddress.parse(visibleUrl)?.url
        }
    }

    @Synchronized
    fun failed(url: String) {
        val page = document.page ?: return
        if (page.url == ProtectionAddress.parse(url)?.url) {
            document = document.copy(failed = true)
        }
    }

    @Synchronized
    fun sameDocument(url: String?): Boolean {
        val current = document
        if (!current.committed || current.page == null) return false

        val target = ProtectionAddress.parse(url) ?: return false
        // Same host with a different url counts as an in-page move, and the page is replaced in
        // place.
        return if (
            current.page.host == target.host &&
            current.page.url != target.url
        ) {
            // copy shares the same AtomicInteger, so the tab's count carries on across the in-page
            // move.
            document = current.copy(page = target)
            true
        } else {
            false
        }
    }

    fun block(url: String, destination: String?): Boolean {
        val current = document
        val page = current.page ?: return false
        val settings = profile.settings
        // With protection Off the engine is never consulted and nothing is counted.
        if (settings.modeFor(page) == ProtectionMode.Off) return false
        val request = ProtectionAddress.parse(url) ?: return false
        val type = protectionResourceType(destination)
        if (!engine.blocks(settings, page, request, type)) return false

        // Increments the snapshot read above, so a request that ends after a navigation counts
        // toward the old document.
        current.count.incrementAndGet()
        profile.blocked.incrementAndGet()
        return true
    }

    private data class Document(
        val page: ProtectionAddress?,
        val committed: Boolean = false,
        val failed: Boolean = false,
        val count: AtomicInteger = AtomicInteger(),
    )
}
