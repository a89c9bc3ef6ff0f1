/*
 * Turns text into a normalized web address, or null when it is too long, not a web address,
 * carries user info, has a malformed host, or names an internal page. The kept url has no
 * fragment, and the site comes from OkHttp's public-suffix lookup.
 */
package com.syritor.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A web address normalized for protection rules: no user info, no fragment,
 * no trailing dot on the host, with its registrable site.
 */
class ProtectionAddress private constructor(
    val url: String,
    val host: String,
    val site: String
) {
    companion object {
        fun parse(text: String?): ProtectionAddress? {
            if (text == null || text.length > 8192) return null
            if (!BrowserAddress.isWeb(text)) return null
            val url = text.toHttpUrlOrNull()
            // Only one trailing dot is removed; a host still ending in a dot, or containing "..",
            // is then refused.
            val host = url?.host?.removeSuffix(".")
            if (url == null || url.username.isNotEmpty() || url.password.isNotEmpty() ||
                host.isNullOrEmpty() || host.endsWith('.') || ".." in host ||
                InternalPage.forHost(host) != null
            ) return null
            val normal = url.newBuilder().host(host).fragment(null).build()
            // topPrivateDomain is null for hosts such as IP addresses, and then the host itself
            // serves as the site.
            return ProtectionAddress(normal.toString(), host, normal.topPrivateDomain() ?: host)
        }
    }
}
