/*
 * Suspending wrapper that asks the container's updates object to run its check.
 */
package com.zallavan.detect

internal suspend fun checkForUpdates(container: AppContainer) {
    container.updates.check()
}
