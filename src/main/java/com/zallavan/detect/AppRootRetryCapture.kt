/*
 * Suspending function object that asks the capture holder to retry and drops any result.
 */
package com.zallavan.detect

import com.zallavan.detect.ui.camera.CaptureStateHolder

private class AppRootRetryCapture(
    private val holder: CaptureStateHolder,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        holder.retry()
    }
}
