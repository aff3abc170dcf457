package com.zallavan.detect

import com.zallavan.detect.data.api.AppRelease
import com.zallavan.detect.update.UpdateDownloader
import java.io.File

// The release fetch step as a plain function.
private class ReleaseFetcher(private val downloader: UpdateDownloader) : suspend (AppRelease, (Float) -> Unit) -> File? {
    /**
     * Returns the downloader's File as is; progress reports reach onProgress directly.
     */
    override suspend fun invoke(release: AppRelease, onProgress: (Float) -> Unit) = downloader.fetch(release, onProgress)
}
