/*
 * Drives a PrintDocumentAdapter through onStart, onLayout and onWrite to render every page into a
 * file, then reports a single status string. A successful layout opens the file and hands it to
 * onWrite. Every end path, whether a callback or a thrown error, goes through finish. finish
 * closes any descriptor, calls onFinish once and reports the status.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException

object CabinPageWriter {
  /**
   * done gets "ok", "failed", "cancelled" or "unavailable", and may be called after write returns
   * if the adapter answers later.
   */
  fun write(
    adapter: PrintDocumentAdapter,
    attributes: PrintAttributes,
    file: File,
    done: (String) -> Unit,
  ) {
    // Only the first result is reported; later callbacks just close their descriptor.
    var settled = false
    // onFinish runs only for the first result, which pairs it with the single onStart call.
    fun finish(result: String, descriptor: ParcelFileDescriptor? = null) {
      try {
        descriptor?.close()
      } catch (_: IOException) {
      }
      if (settled) return
      settled = true
      try {
        adapter.onFinish()
      } catch (_: RuntimeException) {
        // A failing onFinish does not change the result.
      }
      done(result)
    }
    try {
      adapter.onStart()
      // Nothing here ever cancels this signal, so a cancelled result can only come from the
      // adapter itself.
      adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
        override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
          val descriptor = try {
            // Truncating keeps a shorter new document from leaving old bytes at the end of an
            // existing file.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
          } catch (_: IOException) { finish("failed"); return }
          try {
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
              // Any completed write counts as "ok", whatever page ranges the adapter reports.
              override fun onWriteFinished(pages: Array<out PageRange>) = finish("ok", descriptor)
              override fun onWriteFailed(error: CharSequence?) = finish("failed", descriptor)
              override fun onWriteCancelled() = finish("cancelled", descriptor)
            })
          } catch (_: LinkageError) {
            // A LinkageError means the adapter's classes could not be used, which is reported
            // apart from ordinary failures.
            finish("unavailable", descriptor)
          } catch (_: RuntimeException) { finish("failed", descriptor) }
        }
        override fun onLayoutFailed(error: CharSequence?) = finish("failed")
        override fun onLayoutCancelled() = finish("cancelled")
      }, null)
    } catch (_: LinkageError) {
      // These cover errors thrown synchronously by onStart or onLayout, before any descriptor
      // exists.
      finish("unavailable")
    } catch (_: RuntimeException) { finish("failed") }
  }
}
