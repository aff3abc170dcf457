/*
 * Sends a detection's rating and optional comment as a JSON PUT, then turns the result into an
 * UploadOutcome instead of throwing, so callers only handle the three outcomes.
 */
package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/** Uploads the user's rating (and optional comment) for a detection. */
class FeedbackRepository(
    private val client: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    suspend fun put(detectionId: String, rating: FeedbackRating, comment: String?): UploadOutcome =
        try {
            // baseUrl is a suspend lambda called on every upload, so a changed server address
            // applies without rebuilding the repository.
            val res = client.put("${baseUrl()}/detections/$detectionId/feedback") {
                contentType(ContentType.Application.Json)
                setBody(
                    FeedbackRequest(
                        rating = rating.wire,
                        // Cap the comment at FEEDBACK_COMMENT_MAX characters.
                        comment = comment?.take(FEEDBACK_COMMENT_MAX),
                    ),
                )
            }
            // The match is exact, so every status except 200, other 2xx codes included, yields
            // Refused.
            when (res.status) {
                HttpStatusCode.OK -> UploadOutcome.Uploaded(detectionId)
                else -> UploadOutcome.Refused
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than being reported as
            // Unreachable.
            throw e
        } catch (_: Exception) {
            UploadOutcome.Unreachable
        }
}

@Serializable
private data class FeedbackRequest(val rating: String, val comment: String?)
