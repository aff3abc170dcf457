package com.zallavan.detect.detection

/** Quality measures read from a still photo. */
data class PhotoQuality(
    val extent: Float,
    val coverage: Float,
    val clipped: Float,
    val meanConf: Float,
    val brightness: Float,
    val contrast: Float,
    val sharpness: Float,
    val boxCount: Int,
)
