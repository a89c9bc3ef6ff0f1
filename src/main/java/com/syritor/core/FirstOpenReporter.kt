/*
 * Contract of a configured flag plus paired open and close calls.
 */
package com.syritor.core

interface FirstOpenReporter {
    val configured: Boolean
    fun open()
    fun close()
}
