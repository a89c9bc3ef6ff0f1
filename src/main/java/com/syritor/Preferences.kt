/*
 * Keeps string settings and the popup-blocking flag in one SharedPreferences and writes changes in
 * the background through apply.
 */
package com.syritor

import android.content.SharedPreferences
import com.syritor.core.KeyValues

/** Settings kept in SharedPreferences. */
class Preferences(private val stored: SharedPreferences) : KeyValues {
    override fun text(key: String): String? = stored.getString(key, null)

    override fun setText(key: String, value: String?) {
        stored.edit().apply {
            // A null value removes the key, so text then returns null, as for a key never set.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }

    /**
     * Popups are blocked unless false has been stored.
     */
    var blockPopups: Boolean
        get() = stored.getBoolean("cabin.privacy.block_popups", true)
        set(value) {
            stored.edit().putBoolean("cabin.privacy.block_popups", value).apply()
        }
}
