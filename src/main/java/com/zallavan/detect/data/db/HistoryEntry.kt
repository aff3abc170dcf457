package com.zallavan.detect.data.db

import com.zallavan.detect.detection.Shape
import java.io.File

/** Slim view for the history list — records without their heavier detail fields. */
data class HistoryEntry(
    val id: String,
    val createdAt: Long,
    val shape: Shape,
    val count: Int,
    /** The saved photo, or null when there is none. */
    val photo: File?,
)
