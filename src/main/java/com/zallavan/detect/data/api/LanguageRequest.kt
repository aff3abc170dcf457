package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

/** Request body carrying a language code. */
@Serializable
internal data class LanguageRequest(
    val language: String
)
