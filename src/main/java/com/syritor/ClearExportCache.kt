/*
 * Empties the export cache folder by handing it to ExportSink.clear.
 */
package com.syritor

import com.syritor.core.ExportSink
import java.io.File

/** Empty the export cache folder. */
suspend fun clearExportCache(cache: File) {
    ExportSink.clear(cache)
}
