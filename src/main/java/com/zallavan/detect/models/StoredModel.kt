package com.zallavan.detect.models

import kotlinx.serialization.Serializable

/** A landed model file as the manifest remembers it: size and modification time prove it unchanged. */
@Serializable
data class StoredModel(val shape: String, val size: Long, val modifiedAt: Long)
