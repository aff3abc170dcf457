/*
 * Reply with a required username; a missing language key falls back to Language.DEFAULT's code.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeResponseDto(
    val username: String,
    val language: String = Language.DEFAULT.code,
)
