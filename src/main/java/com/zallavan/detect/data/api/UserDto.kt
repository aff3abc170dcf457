/*
 * Serializable user record whose language defaults to Language.DEFAULT's code.
 */
package com.zallavan.detect.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val username: String,
    val language: String = Language.DEFAULT.code,
)
