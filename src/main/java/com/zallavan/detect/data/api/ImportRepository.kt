package com.zallavan.detect.data.api

import com.zallavan.detect.data.db.StoredRun
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Uploads a stored run together with its photo to the server's import endpoint ([upload]).
 */
class ImportRepository(
    private val client: HttpClient,
    /**
     * Resolved per call. A suspend lambda because that lookup suspends.
     */
    private val baseUrl: suspend () -> String,
) {
    /**
     * Send one capture as a single multipart request — the JPEG under `image`,
     * everything the operator did with it under `payload`.
     */
    suspend fun upload(run: StoredRun, photo: File, model: String?): UploadOutcome {
        val feedback = run.feedback
        // createdAt is epoch millis sent as ISO-8601 (0 becomes "1970-01-01T00:00:00Z"); a null
        // inferenceMs or feedback stays null.
        val payload = ImportPayload(
            run.id,
            Instant.ofEpochMilli(run.createdAt).toString(),
            run.result.shape.wire,
            run.conf,
            run.result.suggestedConf,
            run.width,
            run.height,
            run.result.inferenceMs?.toDouble(),
            run.result.accelerator,
            model,
            run.result.boxes.map { box -> ImportBox(box.cls, box.conf, box.x, box.y, box.w, box.h) },
            // The comment is capped at 1000 characters.
            feedback?.let { ImportFeedback(it.rating.wire, it.comment?.take(FEEDBACK_COMMENT_MAX)) },
        )
        val response = try {
            // baseUrl() runs inside the try, so a failing lookup is reported as Unreachable too.
            client.post("${baseUrl()}/detections/import") {
                timeout {
                    requestTimeoutMillis = REQUEST_TIMEOUT_MS
                    socketTimeoutMillis = SOCKET_TIMEOUT_MS
                }
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // The photo is read fully into memory here, inside the try, so an
                            // unreadable file yields Unreachable rather than throwing.
                            append(
                                key = "image",
                                value = photo.readBytes(),
                                headers =
                                    Headers.build {
                                        // The part is always named capture.jpg, whatever the file
                                        // on disk is called.
                                        append(HttpHeaders.ContentType, "image/jpeg")
                                        append(
                                            HttpHeaders.ContentDisposition,
                                            "filename=\"capture.jpg\"",
                                        )
                                    },
                            )
                            append("payload", json.encodeToString(ImportPayload.serializer(), payload))
                        },
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // Unreachable.
            throw e
        } catch (e: Exception) {
            // Any other failure, including either timeout, means no answer was received.
            return UploadOutcome.Unreachable
        }

        // Anything the server answered with, that is not a clean 200, is a
        // refusal from this very request.
        if (response.status != HttpStatusCode.OK) return UploadOutcome.Refused

        // A 200 without a readable id is treated as a refusal as well.
        val id = try {
            // An unparsable body becomes null and thus Refused.
            response.body<ImportResponseDto>().id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        return if (id == null) UploadOutcome.Refused else UploadOutcome.Uploaded(id)
    }

    private companion object {
        /**
         * Timeouts for the upload: the whole call and each socket read.
         */
        const val REQUEST_TIMEOUT_MS = 120_000L
        /**
         * Must stay below REQUEST_TIMEOUT_MS to trip on its own.
         */
        const val SOCKET_TIMEOUT_MS = 60_000L
    }
}
