package com.zallavan.detect.detection

/** The detector abstraction: image bytes in, [DetectionResult] out. */
interface DetectionEngine {
    /**
     * Reasons a result cannot be produced are modeled by DetectionFailure.
     */
    suspend fun detect(
        image: ByteArray,
        shape: Shape,
    ): DetectionResult
}
