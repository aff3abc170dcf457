/*
 * Suspending function object that runs an immediate update check and returns its Boolean result.
 */
package com.zallavan.detect

import com.zallavan.detect.update.Updates

private class AppRootCheckUpdates(
    private val updates: Updates,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = updates.checkNow()
}
