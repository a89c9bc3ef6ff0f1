/*
 * Wraps a BrowserTab as a one-argument function; invoking it with an address string calls that
 * tab's updateDocumentAddress with it.
 */
package com.syritor

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class BrowserTabUpdateAddress(
    tab: BrowserTab
) : FunctionReferenceImpl(1, tab, BrowserTab::class.java, "updateDocumentAddress", "updateDocumentAddress(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(address: String) {
        (receiver as BrowserTab).updateDocumentAddress(address)
    }
}
