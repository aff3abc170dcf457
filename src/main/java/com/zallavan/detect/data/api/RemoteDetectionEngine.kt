/*
 * Uploads a captured JPEG to a remote detection endpoint and turns the reply into a
 * DetectionResult or a typed DetectionFailure. detect sends a multipart POST, decodeBody parses
 * the reply whatever its status, and a status ladder then chooses the failure kind before boxes
 * are mapped. The only stored state it touches is the session token in SecureStore, which is
 * cleared on a 401.
 */
package com.zallavan.detect.data.api

import com.zallavan.detect.data.secure.SecureStore
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionEngine
import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.Shape
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * [DetectionEngine] that POSTs the JPEG to the detection service and maps the
 * reply onto the shared [DetectionResult] contract.
 *
 *  * [baseUrl] is a callback, so it is read again for every request.
 *  * A 401 clears the session token and calls [onUnauthorized];
 *    a 403 calls [onUnlicensed]. Both end in [DetectionFailure.Rejected].
 */
class RemoteDetectionEngine(
    private val client: HttpClient,
    private val secureStore: SecureStore,
    private val baseUrl: suspend () -> String,
    private val onUnauthorized: suspend () -> Unit = {},
    private val onUnlicensed: suspend () -> Unit = {},
) : DetectionEngine {

    override suspend fun detect(image: ByteArray, shape: Shape): DetectionResult {
        val response: HttpResponse
        try {
            response = client.post("${baseUrl()}/detect") {
                // This endpoint gets long request and socket timeouts.
                timeout {
                    requestTimeoutMillis = REQUEST_TIMEOUT_MS
                    socketTimeoutMillis = SOCKET_TIMEOUT_MS
                }
                // Three form parts go out: the JPEG bytes under "image" with their own content
                // type and filename, the shape's wire form, and the fixed client tag.
                setBody(MultiPartFormDataContent(formData {
                    append("image", image, Headers.build {
                        append(HttpHeaders.ContentType, "image/jpeg")
                        append(HttpHeaders.ContentDisposition, "filename=\"capture.jpg\"")
                    })
                    append("shape", shape.wire)
                    append("client", CLIENT)
                }))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch, so a cancelled coroutine stays
            // cancelled instead of being reported as Unreachable.
            throw e
        } catch (e: Exception) {
            throw DetectionFailure.Unreachable(e)
        }

        // The body is decoded before the status is checked, so error replies can still supply the
        // server's detail text.
        val body = decodeBody(response)
        // Branch order matters: 401 and 403 are matched before the general 4xx range, so a 404
        // becomes Rejected("rejected: 404") unless the body carried an error. A 2xx reply whose
        // body has success set to false still ends in Failed.
        when {
            response.status == HttpStatusCode.Unauthorized -> {
                secureStore.clear("session_token")
                onUnauthorized()
                throw DetectionFailure.Rejected(body.detail("unauthorized"))
            }
            response.status == HttpStatusCode.Forbidden -> {
                onUnlicensed()
                throw DetectionFailure.Rejected(body.detail("forbidden"))
            }
            response.status.value in 400..499 ->
                throw DetectionFailure.Rejected(body.detail("rejected: ${response.status.value}"))
            !response.status.isSuccess() || !body.success ->
                throw DetectionFailure.Failed(body.detail("failed: ${response.status.value}"))
        }

        return DetectionResult(
            body.id,
            Shape.fromWire(body.shape),
            body.boxes.map { b ->
                DetectionBox(b.cls, b.conf, b.x, b.y, b.w, b.h)
            },
            body.suggestedConf,
            body.boxes.size,
        )
    }

    // An unparseable body becomes a DTO whose error holds the exception class and message, so the
    // status checks still run and that text becomes the failure detail.
    private suspend fun decodeBody(response: HttpResponse): DetectResponseDto =
        try {
            response.body<DetectResponseDto>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DetectResponseDto(error = "${e::class.simpleName}: ${e.message}")
        }

    // The server's error text wins, and the fallback is used only when error is null.
    private fun DetectResponseDto.detail(fallback: String): String = error ?: fallback

    private companion object {
        const val CLIENT = "android"
        /**
         * The 120 s limit covers the whole request; the 60 s limit is the socket inactivity limit.
         */
        const val REQUEST_TIMEOUT_MS = 120_000L
        const val SOCKET_TIMEOUT_MS = 60_000L
    }
}
