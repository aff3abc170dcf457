/*
 * Describes one serializable diagnostic record; its two version fields use snake_case JSON key
 * names.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because detail has a default, decoding accepts input that omits it.
 */
@Serializable
data class DiagnosticEntry(
    val at: String,
    @SerialName("version_name") val versionName: String,
    @SerialName("version_code") val versionCode: Int,
    val kind: String,
    val summary: String,
    val detail: String? = null,
)
