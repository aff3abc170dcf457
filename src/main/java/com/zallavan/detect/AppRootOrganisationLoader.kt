package com.zallavan.detect

import androidx.compose.runtime.ProduceStateScope
import com.zallavan.detect.data.api.AuthUser

/** Loads the signed-in user's organisation into the produced state. */
internal class AppRootOrganisationLoader(
    private val container: AppContainer,
    private val user: AuthUser,
) {
    suspend operator fun invoke(scope: ProduceStateScope<Int?>) {
        // The state is written only after the lookup returns, so an exception leaves the previous
        // value in place.
        scope.value = container.licenseRepository.organisation(user.username)
    }
}
