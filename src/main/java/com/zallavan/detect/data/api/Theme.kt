package com.zallavan.detect.data.api

/** The app-wide colour theme (light / dark). */
enum class Theme(
    /** The preference value stored for this theme. */
    val stored: String,
) {
    /**
     * The stored strings are persisted, so changing one makes fromStored return null for values
     * saved before.
     */
    LIGHT("light"), DARK("dark");

    /** The opposite theme — what a toggle switches to. */
    fun opposite(): Theme = if (this == LIGHT) DARK else LIGHT

    companion object {
        fun of(systemInDark: Boolean): Theme = if (systemInDark) DARK else LIGHT

        /** The theme whose stored value is [value], or null if none matches. */
        fun fromStored(value: String?): Theme? = entries.firstOrNull { it.stored == value }
    }
}
