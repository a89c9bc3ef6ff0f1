/*
 * Maps each built-in page to a host under the reserved .invalid domain, served as an https origin
 * with its own content security policy. A lookup goes from URL to origin to host. forUrl parses
 * the URL and rejects user info. forOrigin accepts only https on the default port. forHost
 * compares hosts case-insensitively, and any mismatch or parse failure gives null.
 */
package com.syritor.core

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

enum class InternalPage(val key: String, val host: String) {
    NEWTAB("newtab", "cabin-newtab.invalid"),
    EDITOR("editor", "cabin-editor.invalid");

    val origin: String get() = "https://$host"
    val baseUrl: String get() = "$origin/"

    val contentSecurityPolicy: String
        get() = when (this) {
            // Only same-origin scripts, styles and images may load, and no network connection is
            // allowed.
            NEWTAB ->
                "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; connect-src 'none'; " +
                    "form-action 'none'; base-uri 'none'; frame-ancestors 'none'; trusted-types 'none'"

            // The editor may compile WebAssembly; eval stays forbidden and workers stay local.
            EDITOR ->
                "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; worker-src 'self'; " +
                    "style-src 'self'; img-src 'self' blob:; font-src 'self'; connect-src 'none'; " +
                    "form-action 'none'; base-uri 'none'; frame-ancestors 'none'; " +
                    "trusted-types cabin-xml cabin-worker cabin-speech-worker"
        }

    companion object {
        fun forOrigin(scheme: String?, host: String?, port: Int): InternalPage? {
            if (scheme?.lowercase(Locale.ROOT) != "https" || (port != -1 && port != 443)) {
                return null
            }
            return forHost(host)
        }

        fun forHost(host: String?): InternalPage? {
            // Locale.ROOT keeps lowercasing the same on every device locale.
            val normalized = host?.lowercase(Locale.ROOT) ?: return null
            return entries.firstOrNull { it.host == normalized }
        }

        fun forUrl(url: String?): InternalPage? {
            if (url == null) {
                return null
            }
            return try {
                val uri = URI(url)
                if (uri.rawUserInfo != null) {
                    null
                } else {
                    forOrigin(uri.scheme, uri.host, uri.port)
                }
            } catch (_: URISyntaxException) {
                null
            }
        }
    }
}
