package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Model update client:
 *  • [latest] — `GET /models/latest` → the list of available models, or null on any failure.
 *  • [download] — `GET /models/download?shape=…`, streamed in chunks with resume: a non-zero
 *    offset sends `Range: bytes=N-`; when the host honours it (206) the body already starts there,
 *    otherwise the bytes we already have are skipped from the start of the full body.
 *
 * The base URL is resolved on every call.
 */
class ModelApi(
    private val client: HttpClient,
    private val baseUrl: suspend () -> String
) {
    /** The available models, or null when the request fails or the status is not 200 OK. */
    suspend fun latest(): List<RemoteModel>? = try {
        val base = baseUrl()
        val response = client.get { url("$base/models/latest") }
        if (response.status != HttpStatusCode.OK) null
        else response.body<RemoteModels>().models
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of reporting a failed
        // request.
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Stream the artifact for [shape] to [onChunk], resuming from [from] bytes. Returns whether the
     * whole body was delivered; false on a non-success status or any failure.
     */
    suspend fun download(shape: String, from: Long, onChunk: suspend (ByteArray) -> Unit): Boolean = try {
        val base = baseUrl()
        // The body is read inside execute, so it is streamed in chunks rather than loaded whole.
        client.prepareGet {
            url("$base/models/download")
            parameter("shape", shape)
            if (from > 0L) header(HttpHeaders.Range, "bytes=$from-")
        }.execute { response ->
            if (!response.status.isSuccess()) {
                false
            } else {
                // 206 → the body starts at `from`; any other success (Range ignored) → the full body
                // follows, so its first `from` bytes are skipped.
                var skip = if (from > 0L && response.status != HttpStatusCode.PartialContent) from else 0L
                val channel = response.bodyAsChannel()
                val buffer = ByteArray(CHUNK)
                var read = channel.readAvailable(buffer)
                while (read > 0) {
                    // Example: from = 100000 with a full body: the first 65536-byte read is
                    // skipped entirely (skip becomes 34464), and the second read delivers only its
                    // last 31072 bytes.
                    val off = if (skip > 0L) min(skip, read.toLong()).toInt().also { skip -= it } else 0
                    // The buffer is reused for every read, so each chunk gets its own copy; reads
                    // that fall wholly inside the skipped prefix produce no call.
                    if (off < read) onChunk(buffer.copyOfRange(off, read))
                    read = channel.readAvailable(buffer)
                }
                // Reached only once the channel stops yielding bytes.
                true
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
