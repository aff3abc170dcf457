/*
 * Holds one saved run in typed form: a DetectionResult, an optional photo file, optional feedback,
 * a remote id, and a flag for whether the feedback was sent.
 */
package com.zallavan.detect.data.db

import com.zallavan.detect.data.api.Feedback
import com.zallavan.detect.detection.DetectionResult
import java.io.File

data class StoredRun(
    val id: String,
    val createdAt: Long,
    val result: DetectionResult,
    val photo: File?,
    val width: Int,
    val height: Int,
    val conf: Float,
    val feedback: Feedback?,
    val remoteId: String?,
    val feedbackSent: Boolean
)
