package com.zallavan.detect

import com.zallavan.detect.data.api.ModelApi
import com.zallavan.detect.data.api.RemoteModel

// The model catalogue request as a plain function.
private class ModelLatestSource(private val api: ModelApi) : suspend () -> List<RemoteModel>? {
    /**
     * Returns the catalogue list exactly as latest() gives it, unfiltered.
     */
    override suspend fun invoke() = api.latest()
}
