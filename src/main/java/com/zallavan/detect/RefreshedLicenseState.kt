/*
 * Suspending read of a user's license state that refreshes it first when the repository says it is
 * needed.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.AuthUser
import com.zallavan.detect.data.license.LicenseState

internal suspend fun refreshedLicenseState(
    container: AppContainer,
    user: AuthUser,
): LicenseState {
    // The refresh goes through the container and is awaited before the state is read by username.
    if (container.licenseRepository.needsRefresh(user.username)) {
        container.refreshLicense()
    }
    return container.licenseRepository.state(user.username)
}
