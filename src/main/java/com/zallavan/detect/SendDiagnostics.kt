/*
 * Suspending wrapper that hands diagnostics sending to the container.
 */
package com.zallavan.detect

internal suspend fun sendDiagnostics(container: AppContainer) {
    container.sendDiagnostics()
}
