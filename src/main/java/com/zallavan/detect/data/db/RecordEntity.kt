package com.zallavan.detect.data.db

/**
 * Flat row for one run. Boxes stay a JSON string, and the trailing nullable fields default to null
 * when not yet known.
 */
data class RecordEntity(
    val id: String,
    val owner: String,
    val createdAt: Long,
    val shape: String,
    val mode: String,
    val boxesJson: String,
    val rawCount: Int,
    val suggestedConf: Float,
    val conf: Float,
    val imagePath: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val inferenceMs: Long? = null,
    val accelerator: String? = null,
    val remoteId: String? = null,
    val feedbackRating: String? = null,
    val feedbackComment: String? = null,
    val uploadedAt: Long? = null,
    val feedbackSentAt: Long? = null,
    val photoAgedAt: Long? = null
)
