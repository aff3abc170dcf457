/*
 * Suspending lookup of a user's license state by username, which may return null.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.AuthUser
import com.zallavan.detect.data.license.LicenseState

internal suspend fun licenseStateIfKnown(
    container: AppContainer,
    user: AuthUser,
): LicenseState? {
    // The checkpoint call finishes before the username lookup reads any state.
    container.licenseRepository.checkpoint()
    return container.licenseRepository.stateIfKnown(user.username)
}
