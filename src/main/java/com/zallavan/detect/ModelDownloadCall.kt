package com.zallavan.detect

import com.zallavan.detect.data.api.ModelApi

// The model download request as a plain function; each received chunk goes to onChunk.
private class ModelDownloadCall(private val api: ModelApi) :
    suspend (String, Long, suspend (ByteArray) -> Unit) -> Boolean {
    /**
     * size and onChunk pass straight to download; its Boolean result comes back unchanged.
     */
    override suspend fun invoke(url: String, size: Long, onChunk: suspend (ByteArray) -> Unit) =
        api.download(url, size, onChunk)
}
