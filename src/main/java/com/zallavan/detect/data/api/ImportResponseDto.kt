/*
 * Holds the id the import endpoint returns for an upload.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

/**
 * An absent id defaults to null, which upload reports as Refused.
 */
@Serializable
internal data class ImportResponseDto(val id: String? = null)
