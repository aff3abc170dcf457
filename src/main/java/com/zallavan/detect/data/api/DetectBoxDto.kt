/*
 * Serializable detection box with class label, confidence and x, y, w, h values.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DetectBoxDto(
    @SerialName("class") val cls: String,
    val conf: Float,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
