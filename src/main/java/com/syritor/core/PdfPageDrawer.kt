/*
 * Interface for a PDF page renderer: open a byte array, query the page count, draw pages as PNG,
 * then close.
 */
package com.syritor.core

/**
 * Renders PDF pages.
 */
interface PdfPageDrawer {

    /** Opens [data]; false when the document will not open. */
    fun open(data: ByteArray): Boolean

    val pageCount: Int

    /** PNG of one page at [width]x[height]. */
    fun drawPng(pageIndex: Int, width: Int, height: Int): ByteArray?

    fun close()
}
