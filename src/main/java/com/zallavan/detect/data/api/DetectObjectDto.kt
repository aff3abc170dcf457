/*
 * Serializable per-class count; the JSON key "class" maps to cls because class is a Kotlin
 * keyword.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DetectObjectDto(
    @SerialName("class") val cls: String,
    val count: Int,
)
