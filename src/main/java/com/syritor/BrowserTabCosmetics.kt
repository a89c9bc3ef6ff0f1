/*
 * Hides page elements by injecting a stylesheet of the protection engine's selectors for a page.
 * Selectors are gathered off the main thread. The call is then dropped if the tab's cosmetic
 * update, document generation or URL changed in the meantime; otherwise the script replaces any
 * earlier style element.
 */
package com.syritor

import com.syritor.core.ProtectionAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BrowserTab.applyCosmetics(
    aggressive: Boolean,
    update: Int,
    document: Int,
    url: String,
    page: ProtectionAddress
) {
    // When not aggressive, the null result makes the script remove any style that was inserted
    // earlier.
    val encodedSelectors = if (!aggressive) {
        null
    } else {
        withContext(Dispatchers.Default) {
            val selectors = owner.protectionEngine.selectors(page)
            if (selectors.isEmpty()) {
                null
            } else {
                JSONArray(selectors).toString()
            }
        }
    }
    // These checks run after the suspension, because the tab may have moved on while the selectors
    // were computed.
    if (update != cosmeticUpdate || document != generation || url != webView.url) {
        return
    }
    if (encodedSelectors == null && !styleRequested) {
        return
    }
    // styleRequested lets one empty run remove the old style; after that, further empty calls
    // return early.
    styleRequested = encodedSelectors != null
    // The quoted URL makes the script quit after navigation. Selectors go in in groups of 128, and
    // a single rejected selector in such a group is isolated by splitting 64/64, then 32/32 and so
    // on, down to itself.
    webView.evaluateJavascript(
        """
                (() => {
                    if (location.href !== ${JSONObject.quote(url)} || !document.head) return;
                    document.getElementById('$styleId')?.remove();
                    const selectors = ${encodedSelectors ?: "[]"};
                    if (!selectors.length) return;
                    const style = document.createElement('style');
                    style.id = '$styleId';
                    document.head.appendChild(style);
                    const sheet = style.sheet;
                    if (!sheet) return;
                    // The filter list contributes only selectors. It never supplies
                    // declarations or stylesheet text. Blink rejects malformed groups
                    // atomically, so bisect a rejected group to keep its valid members.
                    function add(group) {
                        const index = sheet.insertRule(':not(*){display:none!important}', sheet.cssRules.length);
                        const rule = sheet.cssRules[index];
                        try { rule.selectorText = group.join(','); } catch (_) {}
                        if (rule.selectorText !== ':not(*)') return;
                        sheet.deleteRule(index);
                        if (group.length > 1) {
                            const middle = Math.floor(group.length / 2);
                            add(group.slice(0, middle));
                            add(group.slice(middle));
                        }
                    }
                    for (let i = 0; i < selectors.length; i += 128) add(selectors.slice(i, i + 128));
                })()
            """.trimIndent(),
        null
    )
}
