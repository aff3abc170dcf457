package com.zallavan.detect.ui.camera

import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.PhotoQuality
import com.zallavan.detect.detection.Shape

/**
 * Where a capture stands, as held by [CaptureStateHolder]. The photo fields are compared by
 * identity, which is what the holder's compareAndSet relies on.
 */
sealed interface CaptureState {
    data object Idle : CaptureState

    /** The photo is being taken. */
    data object Capturing : CaptureState

    /** The photo is with the detection engine. */
    data class Sending(val photo: ByteArray, val shape: Shape) : CaptureState

    /** [recordId] is the history record, or null when the run could not be stored. */
    data class Done(
        val photo: ByteArray,
        val result: DetectionResult,
        val quality: PhotoQuality?,
        val recordId: String?,
    ) : CaptureState

    /** The photo and shape are kept, so the detection can be retried. */
    data class Failed(val photo: ByteArray, val shape: Shape, val failure: DetectionFailure) : CaptureState
}
