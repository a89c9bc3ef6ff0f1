/*
 * Finishes the export sink and returns the Long that finish reports, or null when it failed.
 */
package com.syritor.core

suspend fun exportFinishBytes(sink: ExportSink): Long? = sink.finish()
