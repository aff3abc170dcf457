/*
 * Suspends on the container's offline models accept call and adds no logic of its own.
 */
package com.zallavan.detect

suspend fun acceptOfflineModels(container: AppContainer) {
    container.offlineModels.accept()
}
