/*
 * Drives PdfPreview through whole loads, streamed loads and renders against the drawer from
 * TabHostTest. Data is passed as Base64 text, and the status text of each call is checked.
 */
package com.syritor.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class PdfPreviewTest {
    private val encode = Base64.getEncoder()::encodeToString
    private val preview = PdfPreview(CabinFormats.Limits(0, 100, 1000, 0), TabHostTest.Drawer())

    @Test
    fun documentsLoadWholeOrStreamedAndRenderInsideTheirBounds() {
        assertEquals("no-document", preview.render(0, 10, 10)["status"])
        assertEquals("failed", preview.load(encode("not a pdf".toByteArray())))
        // 101 zero bytes give invalid-data, while the 9-byte non-PDF text gives failed.
        assertEquals("invalid-data", preview.load(encode(ByteArray(101))))
        assertEquals("ok", preview.load(encode("%PDF-\n\n".toByteArray())))
        // This drawer renders page 1 as the PNG bytes of the text "page 1"; page 2 gives
        // render-failed.
        assertEquals(encode("page 1".toByteArray()), preview.render(1, 10, 10)["png"])
        assertEquals("render-failed", preview.render(2, 10, 10)["status"])
        // Both a width of 8193 and a size of 4000 by 4000 are refused as invalid-size.
        assertEquals("invalid-size", preview.render(0, 8193, 1)["status"])
        assertEquals("invalid-size", preview.render(0, 4000, 4000)["status"])
        // A streamed load reuses a range of the open document and must end at its exact length.
        assertEquals("ok", preview.loadBegin(10.0))
        assertEquals("ok", preview.loadReuse(0.0, 5.0))
        assertEquals("ok", preview.loadWrite(encode("\n\n\n\n\n".toByteArray())))
        assertEquals("ok", preview.loadEnd())
        assertEquals("ok", preview.render(4, 10, 10)["status"])
        assertEquals("ok", preview.loadBegin(10.0))
        // Writing 11 bytes into a 10-byte load gives invalid-data and ends that load, so the next
        // write gets no-load.
        assertEquals("invalid-data", preview.loadWrite(encode(ByteArray(11))))
        assertEquals("no-load", preview.loadWrite(encode(ByteArray(1))))
        // A fractional length is refused, and a load ended before it reaches its declared length
        // gives invalid-data.
        assertEquals("invalid-data", preview.loadBegin(2.5))
        assertEquals("ok", preview.loadBegin(10.0))
        assertEquals("invalid-data", preview.loadEnd())
        // After unload, rendering reports no-document again.
        preview.unload()
        assertEquals("no-document", preview.render(0, 10, 10)["status"])
    }
}
