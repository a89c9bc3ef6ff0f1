/*
 * Holds the size constants for tab preview images and checks whether a preview is nearly one
 * colour.
 */
package com.syritor

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.min

object TabPreview {
    /** Width every preview is rendered at. */
    const val WIDTH = 480

    /**
     * Float division because of 3f, so this is about 1.333.
     */
    const val TALLEST = 4 / 3f

    /**
     * Whether [picture] is near-uniform: a 12×12 grid of pixels is sampled, and the picture counts
     * as blank when no colour channel varies by 6 or more across the samples.
     */
    fun isBlank(picture: Bitmap): Boolean {
        // Minimums start at 255 and maximums at 0, so the first sample sets both.
        val extremes = intArrayOf(255, 255, 255) to intArrayOf(0, 0, 0)
        for (row in 0 until 12) for (column in 0 until 12) {
            // Samples the centres of 24ths, so at width 480 the x values are 20, 60, … 460; alpha
            // is ignored.
            val pixel = picture.getPixel((column * 2 + 1) * picture.width / 24, (row * 2 + 1) * picture.height / 24)
            val colour = intArrayOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))
            for (channel in 0..2) {
                extremes.first[channel] = min(extremes.first[channel], colour[channel])
                extremes.second[channel] = max(extremes.second[channel], colour[channel])
            }
        }
        // For example, red samples from 250 to 255 differ by 5, which is under 6, so that channel
        // passes.
        return extremes.first.indices.all { extremes.second[it] - extremes.first[it] < 6 }
    }
}
