package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException

/**
 * In-app update probe: GET /app/latest, then stream
 * /app/download honouring the Range resume offset.
 */
class UpdateApi(
    private val client: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    /** The server's latest release, or null if unreachable/no release. */
    suspend fun latest(): AppRelease? = try {
        val response = client.get("${baseUrl()}/app/latest")
        if (response.status != HttpStatusCode.OK) null else response.body<AppRelease>()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not turned into "no release".
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Downloads the APK into [onChunk], resuming at [from] (sends `Range`).
     * Returns true when the body was fully written. If a ranged request is
     * answered with the whole file, its first [from] bytes are skipped.
     */
    suspend fun download(from: Long, onChunk: suspend (ByteArray) -> Unit): Boolean = try {
        client.prepareGet("${baseUrl()}/app/download") {
            // With from = 0 no Range is sent and the whole file is expected.
            if (from > 0) header(HttpHeaders.Range, "bytes=$from-")
        }.execute { response ->
            if (!response.status.isSuccess()) return@execute false
            // 206 = the file continues from `from`; a plain 200 = the whole
            // file, so the bytes already written are skipped.
            var toSkip = if (from > 0 && response.status != HttpStatusCode.PartialContent) from else 0L
            val channel = response.bodyAsChannel()
            val buf = ByteArray(CHUNK)
            var n = channel.readAvailable(buf)
            while (n > 0) {
                var start = 0
                if (toSkip > 0) {
                    // The cut never exceeds n, so toInt is exact. With from = 100000 and
                    // 65536-byte reads, the first read is dropped whole and 34464 bytes are cut
                    // from the second.
                    val cut = minOf(toSkip, n.toLong()).toInt()
                    toSkip -= cut
                    start = cut
                }
                // The buffer is reused on each read, so the callback gets its own copy, and a
                // fully skipped read sends nothing.
                if (start < n) onChunk(buf.copyOfRange(start, n))
                n = channel.readAvailable(buf)
            }
            true
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of reading as a failed download.
        throw e
    } catch (e: Exception) {
        false
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
