/*
 * Turns PDF bytes into a platform PdfRenderer and draws single pages as PNG bytes. open has to be
 * called before drawPng. Each open first closes any earlier renderer and descriptor, and after
 * close both are null, so pageCount reads 0 and drawPng returns null. The mutable fields have no
 * locking.
 */
package com.syritor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.syritor.core.PdfPageDrawer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

// Renders PDF pages to PNG with the platform's android.graphics.pdf.PdfRenderer.
class SystemPdfDrawer(private val cacheDir: File) : PdfPageDrawer {
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null

    override val pageCount: Int get() = renderer?.pageCount ?: 0

    override fun open(data: ByteArray): Boolean {
        close()
        // PdfRenderer reads from a file descriptor, so the bytes go through a temp file,
        // and the try/finally below deletes it whichever way this ends.
        val file = try {
            File.createTempFile("pdf-", ".tmp", cacheDir)
        } catch (_: IOException) {
            return false
        }
        return try {
            file.writeBytes(data)
            val opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            descriptor = opened
            renderer = PdfRenderer(opened)
            true
        } catch (_: IOException) {
            close()
            false
        } catch (_: SecurityException) {
            close()
            false
        } finally {
            file.delete()
        }
    }

    override fun close() {
        // The renderer is closed before its descriptor, and errors from either are swallowed, so
        // close never throws and always clears both fields.
        try {
            renderer?.close()
        } catch (_: RuntimeException) {
        }
        renderer = null
        try {
            descriptor?.close()
        } catch (_: IOException) {
        }
        descriptor = null
    }

    override fun drawPng(pageIndex: Int, width: Int, height: Int): ByteArray? {
        val source = renderer ?: return null
        return try {
            // A width or height of 0 or less makes createBitmap throw, which is caught below and
            // returns null.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Parts of the page the renderer leaves unpainted come out white, not transparent.
            bitmap.eraseColor(Color.WHITE)
            // An out-of-range pageIndex makes openPage throw, and the result is null.
            source.openPage(pageIndex).use { page -> page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            bitmap.recycle()
            out.toByteArray()
        } catch (_: RuntimeException) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }
}
