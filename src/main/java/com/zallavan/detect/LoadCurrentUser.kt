/*
 * Suspending wrapper that returns the auth repository's current user, which may be null.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.AuthUser

internal suspend fun loadCurrentUser(container: AppContainer): AuthUser? {
    return container.authRepository.me()
}
