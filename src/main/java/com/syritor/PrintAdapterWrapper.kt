/*
 * Wraps a print adapter so a caller can wait for printing to end. Every callback is forwarded
 * unchanged, and onFinish also completes the shared deferred.
 */
package com.syritor

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import kotlinx.coroutines.CompletableDeferred

/**
 * Delegates every call to the wrapped print adapter and completes [ended]
 * once the print job finishes.
 */
class PrintAdapterWrapper(
    private val pages: PrintDocumentAdapter,
    private val ended: CompletableDeferred<Unit>,
) : PrintDocumentAdapter() {
    override fun onStart() = pages.onStart()

    override fun onLayout(
        old: PrintAttributes?,
        attributes: PrintAttributes,
        signal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?,
    ) {
        // Layout results reach the system through the passed callback, not through this wrapper.
        pages.onLayout(old, attributes, signal, callback, extras)
    }

    override fun onWrite(
        ranges: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        signal: CancellationSignal?,
        callback: WriteResultCallback?,
    ) {
        pages.onWrite(ranges, destination, signal, callback)
    }

    override fun onFinish() {
        pages.onFinish()
        // This completes only after the wrapped adapter has finished. A second onFinish leaves the
        // deferred as is, because complete returns false once it is done.
        ended.complete(Unit)
    }
}
