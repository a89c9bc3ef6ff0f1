/*
 * Serves the app's staged pages through a reader function supplied by the caller. The constructor
 * reads the manifest and formats files once and fails fast if either is missing or staged for
 * another platform. After that, file answers only for paths the manifest lists, and the companion
 * supplies each file's content type and the response headers for its page.
 */
package com.syritor.core

import org.json.JSONObject

/**
 * The pages the app carries, staged into its assets and listed by their manifest,
 * which also records their digest.
 */
public class WebResources(private val read: (String) -> ByteArray?) {
    public val digest: String
    public val formats: CabinFormats
    private val files: Set<String>

    init {
        // A missing file or wrong platform throws IllegalStateException, and a missing JSON key
        // throws from org.json, so a WebResources never exists half-built.
        val manifestBytes = read("manifest.json")
            ?: throw IllegalStateException("The Cabin pages are missing from the app.")
        val manifest = JSONObject(String(manifestBytes, Charsets.UTF_8))
        if (manifest.getString("platform") != "android")
            throw IllegalStateException("The pages were staged for another platform.")
        digest = manifest.getString("digest")
        val listed = manifest.getJSONObject("files")
        // Only the listed names are kept. Every lookup in file must be one of them.
        files = listed.keys().asSequence().toSet()
        val formatsBytes = read("formats.json")
            ?: throw IllegalStateException("formats.json is missing.")
        formats = CabinFormats(String(formatsBytes, Charsets.UTF_8))
    }

    /**
     * This is the first 12 characters of the digest, or the whole digest if it is shorter.
     */
    public val revision: String get() = digest.take(12)

    /** A file under a page's root, or null — nothing outside the page's own key. */
    public fun file(page: InternalPage, path: String): StagedFile? {
        // Both "/" and "" become "index.html", and the path is placed under the page's key.
        val trimmed = path.removePrefix("/").ifEmpty { "index.html" }
        val key = "${page.key}/$trimmed"
        // A path must be listed and contain no "..", so it cannot reach another page's files.
        if (key !in files || trimmed.contains("..")) return null
        val data = read(key) ?: return null
        val (type, encoding) = mimeType(trimmed)
        return StagedFile(data, type, encoding)
    }

    public class StagedFile(public val data: ByteArray, public val mimeType: String, public val encoding: String?)

    public companion object {
        public fun mimeType(path: String): Pair<String, String?> {
            // The extension is lowercased, so "App.JS" is served as JavaScript. A name with no dot
            // gives "", which falls to octet-stream. Only text types carry an encoding.
            val extension = path.substringAfterLast('.', "").lowercase()
            return when (extension) {
                "html" -> "text/html" to "utf-8"
                "js", "mjs" -> "text/javascript" to "utf-8"
                "css" -> "text/css" to "utf-8"
                "json" -> "application/json" to "utf-8"
                "txt" -> "text/plain" to "utf-8"
                "wasm" -> "application/wasm" to null
                "ttf" -> "font/ttf" to null
                "png" -> "image/png" to null
                else -> "application/octet-stream" to null
            }
        }

        /**
         * Every file of a page gets the same headers. no-store keeps responses out of the cache,
         * and nosniff holds the browser to the declared type.
         */
        public fun headers(page: InternalPage): Map<String, String> = mapOf(
            "Content-Security-Policy" to page.contentSecurityPolicy,
            "X-Content-Type-Options" to "nosniff",
            "Referrer-Policy" to "no-referrer",
            "Cache-Control" to "no-store",
        )
    }
}
