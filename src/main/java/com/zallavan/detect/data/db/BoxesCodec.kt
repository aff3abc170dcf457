package com.zallavan.detect.data.db

import com.zallavan.detect.detection.DetectionBox
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

// One JSON array of {cls, conf, x, y, w, h} objects.
private val json = Json

fun encodeBoxes(boxes: List<DetectionBox>): String =
    json.encodeToString(
        boxes.map { BoxRow(it.cls, it.conf, it.x, it.y, it.w, it.h) }
    )

/**
 * Malformed or mismatched input yields an empty list instead of throwing.
 */
fun decodeBoxes(stored: String): List<DetectionBox> =
    try {
        json.decodeFromString<List<BoxRow>>(stored)
            .map { DetectionBox(it.cls, it.conf, it.x, it.y, it.w, it.h) }
    } catch (_: SerializationException) {
        // Unreadable value: fall back to no boxes.
        emptyList()
    } catch (_: IllegalArgumentException) {
        // Also covers argument failures, including any raised while building DetectionBox.
        emptyList()
    }
