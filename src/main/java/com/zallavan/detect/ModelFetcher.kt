/*
 * Adapts ModelDownloader.fetch into a suspend function that takes the model list and a progress
 * callback and returns its Fetched result unchanged.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.RemoteModel
import com.zallavan.detect.models.Fetched
import com.zallavan.detect.models.ModelDownloader

// The model fetch step as a plain function.
private class ModelFetcher(private val downloader: ModelDownloader) : suspend (List<RemoteModel>, (Float) -> Unit) -> Fetched {
    override suspend fun invoke(models: List<RemoteModel>, onProgress: (Float) -> Unit) = downloader.fetch(models, onProgress)
}
