package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

/** Request body carrying a language code. */
@Serializable
private data class LanguageRequest(
    val language: String
)
