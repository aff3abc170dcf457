/*
 * Holds a detection reply decoded by kotlinx.serialization, mapping the snake_case JSON keys to
 * suggestedConf and imageUrl.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing keys decodes as unsuccessful, with zero count
 * and empty lists, instead of failing to decode.
 */
@Serializable
internal data class DetectResponseDto(
    val success: Boolean = false,
    val id: String? = null,
    val shape: String? = null,
    val count: Int = 0,
    val objects: List<DetectObjectDto> = emptyList(),
    val boxes: List<DetectBoxDto> = emptyList(),
    @SerialName("suggested_conf") val suggestedConf: Float = DEFAULT_SUGGESTED_CONF,
    @SerialName("image_url") val imageUrl: String? = null,
    val error: String? = null,
)
