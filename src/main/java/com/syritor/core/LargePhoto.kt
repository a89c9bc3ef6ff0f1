/*
 * Bundles a photo's stored size and EXIF orientation with its copy format and sizes, a wholePixels
 * count, and a callback that returns editing-copy bytes or null.
 */
package com.syritor.core

class LargePhoto(
    val width: Int,
    val height: Int,
    val orientation: Int,
    val copyFormat: String,
    val copySizes: List<Pair<Int, Int>>,
    val wholePixels: Long = PhotoCopy.EDITOR_PIXELS,
    val readEditingCopy: (Int) -> ByteArray?
) {
    /// The upright size: EXIF orientations 5-8 swap width and height.
    val upright: Pair<Int, Int>
        get() = if (orientation in 5..<9) Pair(height, width) else Pair(width, height)
}
