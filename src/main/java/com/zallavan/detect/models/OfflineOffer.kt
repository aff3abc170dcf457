package com.zallavan.detect.models

/** What the offline models offer is, if they can be reached. */
sealed interface OfflineOffer {
    /**
     * size is the total of every catalog model.
     */
    data class Ready(val size: Long, val space: ModelSpace) : OfflineOffer
    /**
     * No catalog, or one without exactly the required shapes.
     */
    data object Unreachable : OfflineOffer
}
