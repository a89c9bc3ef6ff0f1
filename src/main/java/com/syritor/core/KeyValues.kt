/*
 * Reading a key yields null when nothing is stored under it; storing null removes it.
 */
package com.syritor.core

// Text values stored by key.
interface KeyValues {
    fun text(key: String): String?
    fun setText(key: String, value: String?)
}
