package com.zallavan.detect.data.api

/**
 * Only the wire strings are matched, so constants can be renamed freely.
 */
enum class FeedbackRating(val wire: String) {
    UP("up"),
    DOWN("down");

    // Returns null for an unknown value instead of throwing.
    companion object {
        /**
         * A null input also yields null.
         */
        fun fromWire(value: String?): FeedbackRating? = entries.firstOrNull { it.wire == value }
    }
}
