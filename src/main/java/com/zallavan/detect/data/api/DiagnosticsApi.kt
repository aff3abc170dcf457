package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * Uploads one [DiagnosticBatch] to `<baseUrl>/diagnostics`. Any failure other than
 * cancellation is reported as false rather than thrown.
 */
class DiagnosticsApi(
    private val client: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    /** Returns true when the server accepted the batch (HTTP 200). */
    suspend fun send(batch: DiagnosticBatch): Boolean {
        return try {
            // The base URL is fetched again on every send, so a change applies to the next upload.
            val response: HttpResponse = client.post("${baseUrl()}/diagnostics") {
                contentType(ContentType.Application.Json)
                setBody(batch)
            }
            // Any other status, including other 2xx codes, counts as not accepted.
            response.status == HttpStatusCode.OK
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }
}
