/*
 * Serializable batch of diagnostic entries with nullable device and android strings.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates this class's serializer.
 */
@Serializable
data class DiagnosticBatch(
    val device: String?,
    val android: String?,
    val entries: List<DiagnosticEntry>,
)
