package com.zallavan.detect.diagnostics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One journaled problem. The version fields are stored under snake_case JSON names.
 */
@Serializable
data class JournalEntry(
  val at: String,
  @SerialName("version_name") val versionName: String,
  @SerialName("version_code") val versionCode: Int,
  val kind: FaultKind,
  val summary: String,
  val detail: String? = null,
)
