package com.zallavan.detect.data.license

/**
 * Which limit applies to a license. [of] matches names case-insensitively.
 */
enum class LicenseLimit {
    OFFLINE,
    UNPAID,
    SUSPENDED;

    companion object {
        /**
         * An unknown name, including an empty one, gives null.
         */
        fun of(name: String): LicenseLimit? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
