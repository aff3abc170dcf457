/*
 * Suspending invoke that forwards to accept on the container's offline models.
 */
package com.zallavan.detect

private class AppRootOfflineAccept(
    private val container: AppContainer,
) {
    suspend operator fun invoke() = container.offlineModels.accept()
}
