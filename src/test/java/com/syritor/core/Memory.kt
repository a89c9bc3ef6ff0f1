package com.syritor.core

/** KeyValues in memory, as Preferences keeps them. */
class Memory : KeyValues {
    val values = HashMap<String, String>()
    override fun text(key: String) = values[key]
    override fun setText(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
