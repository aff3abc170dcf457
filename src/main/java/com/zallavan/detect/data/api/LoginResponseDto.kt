/*
 * Login reply body; every field has a default, so missing JSON keys decode as false or null.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseDto(
    val success: Boolean = false,
    val user: UserDto? = null,
    val token: String? = null,
    val error: String? = null,
    val code: String? = null,
)
