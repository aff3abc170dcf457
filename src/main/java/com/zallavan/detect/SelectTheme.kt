/*
 * Hands the chosen theme to the container's theme preference select call.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.Theme

suspend fun selectTheme(container: AppContainer, theme: Theme) {
    container.themePreference.select(theme)
}
