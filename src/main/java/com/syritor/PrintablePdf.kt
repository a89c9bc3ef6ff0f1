/*
 * Wraps an already assembled PDF as a print document: onLayout reports the page count given at
 * construction, usually taken from pageCount, and onWrite copies the file into the framework's
 * destination on the IO dispatcher. The companion prepares that file: place prunes old job
 * directories and makes a fresh one, prepare writes the bytes into it, and sheetAttributes turns a
 * sheet size in CSS pixels into borderless print attributes.
 */
package com.syritor

import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Streams one assembled PDF file into the Android print pipeline, copying it
 * through one bounded buffer.
 */
internal class PrintablePdf(
    private val file: File,
    private val pages: Int,
    private val scope: CoroutineScope,
) : PrintDocumentAdapter() {
    override fun onLayout(
        old: PrintAttributes?,
        attributes: PrintAttributes?,
        cancel: CancellationSignal,
        result: LayoutResultCallback,
        extras: Bundle?,
    ) {
        // A layout cancelled before it starts is reported as cancelled, and no document info is
        // built.
        if (cancel.isCanceled) {
            result.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(file.name)
            .setPageCount(pages)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        // Pagination comes from the assembled document itself; the requested
        // attributes do not change the layout.
        result.onLayoutFinished(info, false)
    }

    override fun onWrite(
        ranges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancel: CancellationSignal,
        result: WriteResultCallback,
    ) {
        // onWrite returns at once; the copy runs in a coroutine of the given scope, and the result
        // callback fires once withContext hands control back to that scope's context.
        scope.launch {
            val copied = withContext(Dispatchers.IO) {
                try {
                    // use closes the destination descriptor with the stream, whether the copy ends
                    // normally or by exception.
                    ParcelFileDescriptor.AutoCloseOutputStream(destination).use { out ->
                        file.inputStream().use { input ->
                            val buffer = ByteArray(32 * 1024)
                            // Cancellation is polled once per 32 KiB chunk, so a cancelled job
                            // stops after at most one more write.
                            while (!cancel.isCanceled) {
                                val read = input.read(buffer)
                                // A negative count marks end of file: a 100 KiB file takes three
                                // full reads, then one of 4 KiB, then -1.
                                if (read < 0) break
                                out.write(buffer, 0, read)
                            }
                        }
                    }
                    // This is also reached when the loop stopped on cancellation, so the check
                    // below tests cancellation first.
                    true
                } catch (_: IOException) {
                    false
                }
            }
            when {
                // Cancellation takes precedence, so a partly copied file is never reported as
                // finished; on success, all pages are reported whatever ranges were requested.
                cancel.isCanceled -> result.onWriteCancelled()
                copied -> result.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                else -> result.onWriteFailed(null)
            }
        }
    }

    companion object {
        /** Page count of a PDF document, 0 when it cannot be opened. */
        fun pageCount(file: File): Int = try {
            // use closes both the descriptor and the renderer; any exception, such as an
            // unreadable or non-PDF file, yields 0.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer -> renderer.pageCount }
            }
        } catch (_: Exception) {
            0
        }

        /**
         * Borderless color attributes for a sheet of the given size in CSS pixels
         * (96 per inch), converted to the Android unit of thousandths of an inch.
         * Null outside the accepted bounds.
         */
        fun sheetAttributes(width: Double, height: Double): PrintAttributes? {
            // The accepted range is 96 to 19200 CSS pixels, which is 1 to 200 inches per side.
            if (width !in 96.0..19200.0 || height !in 96.0..19200.0) return null
            // Example: 816 px is 8.5 inches, so it becomes 8500 thousandths, rounded to the
            // nearest unit.
            fun scale(px: Double): Int = (Math.round(px / 96.0 * 1000.0)).toInt()
            return PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize("cabin-sheet", "Document", scale(width), scale(height)))
                .setResolution(PrintAttributes.Resolution("cabin-sheet", "600 dpi", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build()
        }

        /**
         * Writes [data] to a fresh job directory in the cache, named after [name].
         * Returns null when the file cannot be placed or written; a failed write
         * removes its directory.
         */
        fun prepare(cache: File, name: String, data: ByteArray, share: Boolean): File? {
            val file = place(cache, name, share) ?: return null
            return try {
                file.writeBytes(data)
                file
            } catch (_: IOException) {
                // This removes the whole fresh job directory, not only the file.
                file.parentFile?.deleteRecursively()
                null
            }
        }

        /**
         * Picks the target file in a new uniquely named job directory, removing
         * job entries older than a day first.
         */
        fun place(cache: File, name: String, share: Boolean): File? {
            val jobs = File(cache, if (share) "print-share" else "print-jobs")
            val now = System.currentTimeMillis()
            // Entries modified more than 86,400,000 ms ago are deleted; if the jobs directory is
            // missing, listFiles gives null and pruning is skipped.
            jobs.listFiles()?.filter { now - it.lastModified() > 24 * 3_600_000L }
                ?.forEach(File::deleteRecursively)
            val directory = File(jobs, UUID.randomUUID().toString())
            // mkdirs also creates the jobs directory on first use; false means no directory could
            // be made.
            if (!directory.mkdirs()) return null
            // Example: "reports/Q3.PDF " becomes "Q3", while ".pdf" ends up blank and falls back
            // to "Cabin"; the result is capped at 60 characters.
            val base = name
                .substringAfterLast('/').substringAfterLast('\\')
                .trim()
                .replace(Regex("(?i)\\.pdf$"), "")
                .trim('.')
                .ifBlank { "Cabin" }
                .take(60)
            // A descriptive file name keeps the job legible in the print queue.
            return File(directory, "$base.pdf")
        }
    }
}
