/*
 * Stand-in for the system print service under Robolectric, which has none. PrintManager.print
 * spools the document as the print service does: the adapter is started, laid out on a letter
 * sheet and written in full to a file, then finished, and the job records its name, its page
 * count and the bytes it printed.
 */
package com.syritor.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class PrintService {
    @RealObject
    private lateinit var manager: PrintManager

    /** One printed job. */
    class Job(val name: String, val info: PrintJobInfo) {
        var pages = PrintDocumentInfo.PAGE_COUNT_UNKNOWN
        var data: ByteArray? = null
    }

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            label = name
            state = PrintJobInfo.STATE_QUEUED
        }
        val job = Job(name, info)
        jobs.add(job)
        // Null attributes give a fixed letter sheet here, where the platform takes the sheet from
        // its print dialog.
        val sheet = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setResolution(PrintAttributes.Resolution("stand-in", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        // The platform's print opens the system print dialog for a printer and pages; this spools
        // on the next main-looper turn with no dialog and asks the adapter for all pages.
        Handler(Looper.getMainLooper()).post { spool(job, adapter, sheet) }
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info),
            ClassParameter.from(PrintManager::class.java, manager),
        )
    }

    /**
     * Jobs are found in this process's list, not in the system's print spooler.
     */
    @Implementation
    fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs.firstOrNull { it.info.id == id }?.info

    private fun spool(job: Job, adapter: PrintDocumentAdapter, sheet: PrintAttributes) {
        fun end(state: Int) {
            job.info.state = state
            adapter.onFinish()
        }
        adapter.onStart()
        adapter.onLayout(null, sheet, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                job.pages = info.pageCount
                val file = File.createTempFile("print-job", ".pdf")
                val destination = ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE,
                )
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        job.data = file.readBytes()
                        file.delete()
                        end(PrintJobInfo.STATE_COMPLETED)
                    }
                    override fun onWriteFailed(error: CharSequence?) = end(PrintJobInfo.STATE_FAILED)
                    override fun onWriteCancelled() = end(PrintJobInfo.STATE_CANCELED)
                })
            }
            override fun onLayoutFailed(error: CharSequence?) = end(PrintJobInfo.STATE_FAILED)
            override fun onLayoutCancelled() = end(PrintJobInfo.STATE_CANCELED)
        }, Bundle())
    }

    companion object {
        /** Every job printed in this process, oldest first. */
        val jobs = ArrayList<Job>()
    }
}
