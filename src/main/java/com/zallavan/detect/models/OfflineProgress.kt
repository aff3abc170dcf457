package com.zallavan.detect.models

/** The verdict of the one in flight; null means nothing is. */
sealed interface OfflineProgress {
    /**
     * share comes from fetch and starts at 0.
     */
    data class Downloading(val share: Float) : OfflineProgress
    data object Failed : OfflineProgress
    /**
     * The download stopped for lack of space.
     */
    data class NoSpace(val space: ModelSpace) : OfflineProgress
}
