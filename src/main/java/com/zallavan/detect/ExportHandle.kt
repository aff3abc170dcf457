package com.zallavan.detect

import com.zallavan.detect.detection.DetectionBox

/** The save/share controller for a batch of detections. */
class ExportHandle(
    val onSave: (List<DetectionBox>) -> Unit,
    val onShare: (List<DetectionBox>) -> Unit,
    val message: String?,
)
