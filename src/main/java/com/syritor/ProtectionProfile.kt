/*
 * Keeps the protection settings as one immutable snapshot that each change replaces rather than
 * mutates, and can mirror every change into SharedPreferences. The prefs constructor reads the
 * same keys that select and except write, and a stored mode name it does not recognise falls back
 * to Standard.
 */
package com.syritor

import android.content.SharedPreferences
import com.syritor.core.ProtectionMode
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the page-protection setting. With [prefs] every choice is written back
 * so it survives restarts; without it the settings live in memory only.
 *
 * [settings] is a `@Volatile` reference to an immutable snapshot.
 */
class ProtectionProfile(
    initial: ProtectionSettings = ProtectionSettings(),
    private val prefs: SharedPreferences? = null,
) {
    /** Reads the stored mode and exceptions from [prefs], writing every choice back to them. */
    constructor(prefs: SharedPreferences) : this(
        ProtectionSettings(
            ProtectionMode.entries.firstOrNull { it.name == prefs.getString("protection.mode", null) }
                ?: ProtectionMode.Standard,
            (prefs.getStringSet("protection.exceptions", emptySet()) ?: emptySet()).toSet(),
        ),
        prefs,
    )

    /** In-memory copy of the current settings that is never written back. */
    fun privateSession(): ProtectionProfile = ProtectionProfile(settings)

    /**
     * Volatile makes each replaced snapshot visible to other threads as a whole.
     */
    @Volatile
    var settings: ProtectionSettings = initial
        private set

    /** Number of blocked requests. */
    val blocked = AtomicInteger()

    /** Sets the mode for every site that has no exception of its own. */
    fun select(mode: ProtectionMode) {
        settings = settings.copy(mode = mode)
        // Without prefs, as in a private session, the change stays in memory; apply commits
        // asynchronously.
        prefs?.edit()?.putString("protection.mode", mode.name)?.apply()
    }

    /** Turns protection off (or back on) for one site. */
    fun except(site: String, off: Boolean) {
        // Set plus and minus return new sets, so adding a site already present or removing an
        // absent one leaves the contents unchanged.
        val exceptions =
            if (off) settings.exceptions + site else settings.exceptions - site
        settings = settings.copy(exceptions = exceptions)
        prefs?.edit()?.putStringSet("protection.exceptions", exceptions)?.apply()
    }
}
