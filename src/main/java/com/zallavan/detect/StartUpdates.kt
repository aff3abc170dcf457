package com.zallavan.detect

/**
 * Suspending wrapper that calls start on the container's updates object.
 */
internal suspend fun startUpdates(container: AppContainer) {
    container.updates.start()
}
