/*
 * Checks how WebPdf spots PDF responses and attachments, and how it picks and cleans a file name
 * from headers or addresses.
 */
package com.syritor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebPdfTest {
    @Test
    fun responsesAreJudgedByTypeAndDisposition() {
        assertTrue(WebPdf.isPdf("Application/PDF; charset=binary"))
        assertFalse(WebPdf.isPdf("application/octet-stream"))
        assertTrue(WebPdf.isAttachment(" Attachment; filename=a.pdf"))
        assertFalse(WebPdf.isAttachment("inline"))
    }

    @Test
    fun namesAreTakenFromHeadersAndAddressesAndMadeSafe() {
        // filename* wins over filename and is percent-decoded as UTF-8, with + kept as it is.
        assertEquals("Résumé+1.pdf", WebPdf.fileName("attachment; filename*=UTF-8''R%C3%A9sum%C3%A9+1.pdf; filename=\"x.pdf\""))
        assertEquals("q 3.pdf", WebPdf.fileName("inline; filename=\"q 3.pdf\""))
        assertEquals("bare.pdf", WebPdf.fileName("inline; filename=bare.pdf"))
        assertNull(WebPdf.fileName("inline; filename=\"\""))
        // A slash becomes an underscore and .pdf is added; ".." alone falls back to document.pdf.
        assertEquals(".._x.pdf", WebPdf.name("../x"))
        assertEquals("document.pdf", WebPdf.name(".."))
        assertEquals("Report.PDF", WebPdf.name("Report.PDF"))
        // The decoded %2F also becomes an underscore, and the query and fragment are dropped.
        assertEquals("a_b.pdf", WebPdf.nameFromAddress("https://e.com/docs/a%2Fb?x=1#y"))
        assertEquals("document.pdf", WebPdf.nameFromAddress("https://e.com"))
    }
}
