/*
 * Serializable record for one remote model entry: shape, name, size and a SHA-256 string.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModel(
    val shape: String,
    val name: String,
    val size: Long,
    val sha256: String,
)
