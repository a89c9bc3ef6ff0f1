/*
 * Reading a key always yields a non-null String under this contract.
 */
package com.syritor.core

// Text values stored by key.
interface KeyValues {
    fun text(key: String): String
    fun setText(key: String, value: String)
}
