/*
 * Stand-in for the PDF engine beneath android.graphics.pdf.PdfRenderer (PdfProcessor, whose
 * native half Robolectric lacks). It hands the work to Apache PDFBox: it opens the document,
 * counts and measures its pages, and renders a page into the bitmap. onePage writes the PDF that
 * the WebView stand-in prints for a page it does not render.
 */
package com.syritor.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = PdfProcessor::class, isInAndroidSdk = false)
class PdfEngine {
    private var document: PDDocument? = null

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteBuffer.allocate(channel.size().toInt())
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position().toLong()) > 0) Unit
        document = Loader.loadPDF(bytes.array())
    }

    private fun page(index: Int) = document?.getPage(index) ?: throw IllegalStateException("No document is open.")

    @Implementation
    fun getNumPages(): Int = document?.numberOfPages ?: 0

    @Implementation
    fun getPageWidth(index: Int): Int = page(index).mediaBox.width.toInt()

    @Implementation
    fun getPageHeight(index: Int): Int = page(index).mediaBox.height.toInt()

    @Implementation
    fun retainPage(index: Int) = Unit

    @Implementation
    fun releasePage(index: Int) = Unit

    @Implementation
    fun scaleForPrinting(): Boolean = false

    @Implementation
    fun getDocumentLinearizationType(): Int = 0

    @Implementation
    fun getPdfFormType(): Int = 0

    /** Renders the page to fill the bitmap; clip and transform are left to the real engine. */
    @Implementation
    fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) {
        val scale = bitmap.width / page(index).mediaBox.width
        val image = PDFRenderer(document).renderImage(index, scale)
        val width = minOf(image.width, bitmap.width)
        val height = minOf(image.height, bitmap.height)
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    fun ensurePdfDestroyed() {
        document?.close()
        document = null
    }

    companion object {
        /** A one-page letter-size PDF naming [words]. */
        @Throws(IOException::class)
        fun onePage(words: String): ByteArray = PDDocument().use { document ->
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                it.newLineAtOffset(72f, 720f)
                it.showText(words.filter { c -> c.code in 32..126 })
                it.endText()
            }
            ByteArrayOutputStream().also(document::save).toByteArray()
        }
    }
}
