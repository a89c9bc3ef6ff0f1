/*
 * Shared helpers for the protection rules: the resource types that filter options may name, a
 * pattern for plain domain names, a walk over a host's parent domains, a mapping from request
 * destinations to rule types, and the token separator test.
 */
@file:JvmName("ProtectionRulesKt")

package com.syritor.core

import kotlin.text.Regex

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
