/*
 * Checks PhotoCopy's sizing against device memory figures. It covers whether a photo needs a
 * smaller copy, which copy sizes are offered, one fitted size and the label text.
 */
package com.syritor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhotoCopyTest {
    @Test
    fun copiesFitTheBudgetOfTheDevice() {
        assertTrue(PhotoCopy.isMore(8000, 6000, 2_000_000_000L))
        assertFalse(PhotoCopy.isMore(6000, 6000, 4_000_000_000L))
        assertTrue(PhotoCopy.isMore(20_000, 100, 4_000_000_000L))
        // A 12000 × 9000 photo at 4,000,000,000 gives a half-size copy and a smaller one, and each
        // stays within budget pixels.
        val sizes = PhotoCopy.sizes(12000, 9000, 4_000_000_000L)
        assertEquals(listOf(6000 to 4500, 3265 to 2449), sizes)
        sizes.forEach { assertTrue(it.first.toLong() * it.second <= PhotoCopy.budget(4_000_000_000L)) }
        assertEquals(listOf(3000 to 2000), PhotoCopy.sizes(3000, 2000, 4_000_000_000L))
        assertEquals(1000 to 4000, PhotoCopy.size(1000, 4000, 40_000_000L, 16_384))
        // 6000 × 4500 is 27,000,000 pixels and reads 27 MP; 3265 × 2449 is 7,995,985 pixels and
        // reads 8.0 MP.
        assertEquals("6000 × 4500 (27 MP)", PhotoCopy.words(6000 to 4500))
        assertEquals("3265 × 2449 (8.0 MP)", PhotoCopy.words(3265 to 2449))
    }
}
