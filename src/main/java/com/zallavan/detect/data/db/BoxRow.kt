package com.zallavan.detect.data.db

import kotlinx.serialization.Serializable

// Serializable mirror of detection.DetectionBox.
@Serializable
internal data class BoxRow(
    val cls: String,
    val conf: Float,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
