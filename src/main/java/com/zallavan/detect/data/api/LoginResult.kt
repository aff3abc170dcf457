/*
 * Closed set of login outcomes, so callers can handle success, rejected credentials, bad replies
 * and unreachable servers exhaustively in a `when`.
 */
package com.zallavan.detect.data.api

sealed interface LoginResult {
    data class Success(val user: AuthUser) : LoginResult
    data object InvalidCredentials : LoginResult
    data class BadResponse(val detail: String? = null) : LoginResult
    data class Unreachable(val cause: Throwable? = null) : LoginResult
}
