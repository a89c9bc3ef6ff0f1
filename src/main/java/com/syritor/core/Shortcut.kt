/*
 * Immutable value holding a shortcut's id, display name and address, compared by all three.
 */
package com.syritor.core

data class Shortcut(val id: String, val name: String, val url: String)
