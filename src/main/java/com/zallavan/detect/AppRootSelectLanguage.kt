/*
 * Fixes one language at construction, and every invoke asks the container to select that language.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.Language

private class AppRootSelectLanguage(
    private val container: AppContainer,
    private val language: Language,
) {
    suspend operator fun invoke() = container.selectLanguage(language)
}
