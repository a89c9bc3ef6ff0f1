/*
 * Passes data to the sink's write and returns its String result.
 */
package com.syritor.core

suspend fun exportWrite(sink: ExportSink, data: ByteArray): String = sink.write(data)
