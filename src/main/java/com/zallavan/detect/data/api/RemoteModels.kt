/*
 * Serializable wrapper for the model list; an absent models field decodes as an empty list.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModels(
    val models: List<RemoteModel> = emptyList(),
)
