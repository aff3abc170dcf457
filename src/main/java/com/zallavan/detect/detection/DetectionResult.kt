package com.zallavan.detect.detection

/**
 * The engine-agnostic detection output. Boxes are normalized 0-1 with a top-left origin so they
 * render anywhere.
 *
 * [suggestedConf] is a confidence threshold the engine suggests for this result.
 */
data class DetectionResult(
    val id: String?,
    val shape: Shape,
    val boxes: List<DetectionBox>,
    val suggestedConf: Float,
    /** Number of detections the engine reported. */
    val rawCount: Int,
    /** Milliseconds the engine spent producing this result; null when it was not timed. */
    val inferenceMs: Long? = null,
    /** How the engine ran, e.g. which accelerator; null when the engine has none to report. */
    val accelerator: String? = null,
)
