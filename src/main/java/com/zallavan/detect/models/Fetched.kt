package com.zallavan.detect.models

/** How far a weight download got. */
sealed interface Fetched {
    data object Done : Fetched
    data object Failed : Fetched
    /**
     * Carries both figures, so the caller can show the shortfall.
     */
    data class NoSpace(val space: ModelSpace) : Fetched
}
