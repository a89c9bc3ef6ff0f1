/*
 * Cancels the given export sink through its suspending cancel call.
 */
package com.syritor.core

suspend fun exportFinish(sink: ExportSink) { sink.cancel() }
