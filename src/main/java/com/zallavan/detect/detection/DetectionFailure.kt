package com.zallavan.detect.detection

/** Why a [DetectionEngine] could not produce a [DetectionResult]. */
sealed class DetectionFailure(message: String, cause: Throwable?) : Exception(message, cause) {
    /** The detection service could not be reached. */
    class Unreachable(cause: Throwable?) : DetectionFailure(cause?.message ?: "unreachable", cause)

    /** The service answered but not with a counting result. */
    class Failed(val detail: String) : DetectionFailure(detail, null)

    /** The service refused the input. */
    class Rejected(val detail: String) : DetectionFailure(detail, null)

    /** The on-device model it needed wasn't available. */
    class ModelMissing(val detail: String) : DetectionFailure(detail, null)
}
