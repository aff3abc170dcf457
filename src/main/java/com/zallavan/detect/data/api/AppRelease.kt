package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The latest release the server offers; the version fields use snake_case keys when serialized.
 */
@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val size: Long,
    val sha256: String,
)
