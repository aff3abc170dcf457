package com.zallavan.detect

import com.zallavan.detect.data.api.UpdateApi

// The update download request as a plain function; each received chunk goes to onChunk.
private class UpdateDownloadCall(private val api: UpdateApi) : suspend (Long, suspend (ByteArray) -> Unit) -> Boolean {
    /**
     * Unlike the model download, no URL is passed, only size and onChunk.
     */
    override suspend fun invoke(size: Long, onChunk: suspend (ByteArray) -> Unit) = api.download(size, onChunk)
}
