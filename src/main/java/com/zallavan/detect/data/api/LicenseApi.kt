package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

import kotlinx.serialization.Serializable

/**
 * Requests a license token from the `/license/token` endpoint.
 */
class LicenseApi(
    private val client: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    /**
     * Returns the issued token, or null on any failure (wrong status, blank, network).
     */
    suspend fun fetch(): String? {
        return try {
            val response = client.post("${baseUrl()}/license/token")
            if (response.status != HttpStatusCode.OK) return null
            val body = response.body<TokenResponse>()
            // A blank token counts as failure, the same as a non-200 status.
            body.token.ifBlank { null }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the calling coroutine stops; otherwise the generic catch
            // below would swallow it as null.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    @Serializable
    private class TokenResponse(val token: String)
}
