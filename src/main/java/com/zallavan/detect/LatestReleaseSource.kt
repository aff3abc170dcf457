package com.zallavan.detect

import com.zallavan.detect.data.api.AppRelease
import com.zallavan.detect.data.api.UpdateApi

// The latest-release request as a plain function.
private class LatestReleaseSource(private val api: UpdateApi) : suspend () -> AppRelease? {
    /**
     * Suspends until latest() returns; the release comes back unchanged.
     */
    override suspend fun invoke() = api.latest()
}
