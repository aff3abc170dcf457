package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/** Remote detection calls. */
class DetectionsRepository(
    private val client: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    /** Sends the confidence for a detection. Failures other than
     *  cancellation are ignored. */
    suspend fun putConf(detectionId: String, conf: Float) {
        try {
            // baseUrl is evaluated again on every call.
            client.put("${baseUrl()}/detections/$detectionId/conf") {
                contentType(ContentType.Application.Json)
                setBody(ConfRequest(conf))
            }
        } catch (c: CancellationException) {
            // Must come before the Exception catch: CancellationException is an Exception, and
            // swallowing it would keep a cancelled coroutine running.
            throw c
        } catch (_: Exception) {
            // best-effort; errors are swallowed
        }
    }
}

@Serializable
private data class ConfRequest(val conf: Float)
