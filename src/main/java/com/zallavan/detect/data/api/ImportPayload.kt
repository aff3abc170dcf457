package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One capture: the image size, inference details, the detected boxes and
 * optional feedback.
 */
@Serializable
internal data class ImportPayload(
    @SerialName("client_ref") val clientRef: String,
    @SerialName("created_at") val createdAt: String,
    val shape: String,
    val conf: Float,
    @SerialName("suggested_conf") val suggestedConf: Float,
    @SerialName("image_width") val imageWidth: Int,
    @SerialName("image_height") val imageHeight: Int,
    @SerialName("inference_ms") val inferenceMs: Double?,
    val accelerator: String?,
    /** The model this event was produced by. */
    val model: String?,
    val boxes: List<ImportBox>,
    val feedback: ImportFeedback? = null,
)

/** One detected box as the import sends it: the same wire form as a detected box. */
internal typealias ImportBox = DetectBoxDto

/** The operator's rating (its wire value) and optional comment. */
@Serializable
internal data class ImportFeedback(val rating: String, val comment: String?)
