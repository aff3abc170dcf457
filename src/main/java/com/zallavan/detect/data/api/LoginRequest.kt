/*
 * Login credentials payload for kotlinx.serialization, with issueToken serialized under the name
 * issue_token.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("issue_token") val issueToken: Boolean,
)
