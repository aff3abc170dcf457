/*
 * Suspending wrapper that hands the chosen Language to the container's language preference.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.Language

internal suspend fun selectLanguage(container: AppContainer, language: Language) {
    container.languagePreference.select(language)
}
