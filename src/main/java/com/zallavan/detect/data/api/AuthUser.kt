package com.zallavan.detect.data.api

/**
 * The signed-in account: its username and its interface language code.
 */
data class AuthUser(val username: String, val language: String)
