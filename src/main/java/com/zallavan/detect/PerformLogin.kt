/*
 * Suspending login that passes the username and password unchanged to the auth repository and
 * returns its LoginResult.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.LoginResult

internal suspend fun performLogin(
    container: AppContainer,
    username: String,
    password: String,
): LoginResult {
    return container.authRepository.login(username, password)
}
