/*
 * Suspending step that passes the user's language field to the language preference.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.AuthUser

internal suspend fun selectLanguageCode(container: AppContainer, user: AuthUser) {
    container.languagePreference.selectCode(user.language)
}
