/*
 * Passes data and the offset at to the sink's patch and returns its String result.
 */
package com.syritor.core

suspend fun exportPatch(sink: ExportSink, at: Long, data: ByteArray): String = sink.patch(at, data)
