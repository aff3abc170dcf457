package com.zallavan.detect

import com.zallavan.detect.data.api.AuthUser

/** The sign-in verdict. */
internal sealed interface AuthState {
    /** The session check is in flight. */
    data object Checking : AuthState

    /** No account is signed in. */
    data object SignedOut : AuthState

    /** An account is signed in. */
    data class SignedIn(
        val user: AuthUser,
    ) : AuthState
}
