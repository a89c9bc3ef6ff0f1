/*
 * Holds immutable protection settings: a default mode plus the sites exempted from it.
 */
package com.syritor

import com.syritor.core.ProtectionAddress
import com.syritor.core.ProtectionMode

data class ProtectionSettings(
    val mode: ProtectionMode = ProtectionMode.Standard,
    /** Sites that have protection switched off. */
    val exceptions: Set<String> = emptySet(),
) {
    /**
     * A listed site gets Off, whatever the default mode is.
     */
    fun modeFor(page: ProtectionAddress): ProtectionMode =
        if (exceptions.contains(page.site)) ProtectionMode.Off else mode
}
