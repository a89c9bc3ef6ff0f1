/*
 * Works out the pixel sizes of downscaled copies of a photo without decoding it. The editor budget
 * grows with device memory. size first picks a power-of-two reduction that keeps the decoded image
 * within hold limits, then scales down to the target pixel and side limits. sizes builds the
 * editor copy and, when it is clearly larger, a small copy. words formats a size as a label.
 */
package com.syritor.core

import java.util.Locale
import kotlin.math.sqrt

/**
 * Sizes of downscaled copies of large photos: an editor copy bounded by a
 * pixel budget that depends on device memory, and a small fixed-size copy.
 */
object PhotoCopy {
    // Editor pixel budget for the given device memory.
    fun budget(memoryBytes: Long): Long = when {
        // Memory thresholds are tested from the top, so 3 GB gets 25 million pixels and 2 GB gets
        // 12.5 million.
        memoryBytes >= 3_500_000_000L -> 40_000_000L
        memoryBytes >= 2_500_000_000L -> 25_000_000L
        else -> 12_500_000L
    }
    const val EDITOR_PIXELS = 40_000_000L
    const val EDITOR_SIDE = 16_384
    const val SMALL_PIXELS = 8_000_000L
    const val SMALL_SIDE = 4096

    /** Whether a [w]×[h] photo exceeds the editor budget or its side limit. */
    fun isMore(w: Int, h: Int, memoryBytes: Long): Boolean =
        w.toLong() * h > budget(memoryBytes) || maxOf(w, h) > EDITOR_SIDE

    /**
     * The size of one downscaled copy of a [w]×[h] photo that fits in
     * [pixels] pixels and [side] on its long side. The source is first
     * reduced by the smallest power-of-two factor whose rounded-up decode
     * fits [holdPixels] and [holdSide], then scaled to the limits.
     */
    fun size(
        w: Int,
        h: Int,
        pixels: Long,
        side: Int,
        holdPixels: Long = pixels * 2,
        holdSide: Int = side * 2
    ): Pair<Int, Int> {
        // Ceiling division: a width of 4001 at reference 2 gives 2001.
        fun scaledWidth(reference: Int) = (w + reference - 1) / reference
        fun scaledHeight(reference: Int) = (h + reference - 1) / reference
        // Rounds the long side times the aspect ratio and never returns less than 1.
        fun shortSide(long: Int): Int =
            maxOf(1, Math.round(long.toDouble() * minOf(w, h) / maxOf(w, h)).toInt())
        var reference = 1
        // For 12000×9000 with holdPixels 80 million, reference 1 gives 108 million pixels, which
        // is too many; reference 2 gives 6000×4500, 27 million, which fits.
        while (scaledWidth(reference).toLong() * scaledHeight(reference) > holdPixels ||
            maxOf(scaledWidth(reference), scaledHeight(reference)) > holdSide
        ) reference *= 2
        // Scale the reduced image down to the pixel and side limits, never up.
        val sourceLong = maxOf(scaledWidth(reference), scaledHeight(reference))
        // For that 6000×4500 source with 8 million pixels and side 4096, the scale is min(1,
        // 0.5443, 0.6827), which is 0.5443, and the long side becomes 3265.
        val scale = minOf(
            1.0,
            sqrt(pixels.toDouble() / (scaledWidth(reference).toLong() * scaledHeight(reference))),
            side.toDouble() / sourceLong
        )
        var long = maxOf(1, (scale * sourceLong).toInt())
        // Shrink the long side until the rounded short side fits the pixel budget.
        while (long > 1 && long.toLong() * shortSide(long) > pixels) long--
        return if (w >= h) long to shortSide(long)
        else shortSide(long) to long
    }

    /**
     * The copies worth keeping for one photo: the editor copy, plus the
     * small copy when the editor copy is at least 1.5 times its area.
     */
    fun sizes(w: Int, h: Int, memoryBytes: Long): List<Pair<Int, Int>> {
        // Both copies use the same hold limits, so they start from the same power-of-two
        // reduction.
        val hold = 2L * budget(memoryBytes)
        val editor = size(w, h, budget(memoryBytes), EDITOR_SIDE, hold, EDITOR_SIDE * 2)
        val small = size(w, h, SMALL_PIXELS, SMALL_SIDE, hold, EDITOR_SIDE * 2)
        // For 12000×9000 on a large-memory device, the editor copy is 6000×4500, 27 million
        // pixels, which is at least 1.5 × 7,995,985, so both copies are listed.
        return if (editor.first.toLong() * editor.second.toLong() >=
            small.first.toDouble() * 1.5 * small.second.toDouble()) listOf(editor, small) else listOf(editor)
    }

    // Size label with megapixels: whole numbers from 10 MP, one decimal below.
    fun words(size: Pair<Int, Int>): String {
        // 27,000,000 pixels gives "27"; 7,995,985 pixels gives "8.0".
        val megapixels = size.first * size.second.toLong() / 1_000_000.0
        val rendered = if (megapixels >= 10.0) Math.round(megapixels).toString()
        else String.format(Locale.US, "%.1f", megapixels)
        return "${size.first} × ${size.second} ($rendered MP)"
    }
}
