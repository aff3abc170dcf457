package com.zallavan.detect.data.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The app's base HTTP client. */
fun createHttpClient(
    engine: HttpClientEngine,
    tokenProvider: suspend () -> String?,
): HttpClient = HttpClient(engine) {
    // Non-2xx responses return normally; callers branch on the status rather than catching
    // exceptions.
    expectSuccess = false
    install(BearerAuth) { this.tokenProvider = tokenProvider }
    install(HttpTimeout) {
        // Only connect and idle-gap limits apply; a slow but steady transfer never times out.
        connectTimeoutMillis = 10_000
        socketTimeoutMillis = 10_000
        requestTimeoutMillis = Long.MAX_VALUE // no overall request limit
    }
    install(ContentNegotiation) {
        // Null properties are left out when encoding, so a null comment is not sent in the
        // feedback body.
        json(Json { ignoreUnknownKeys = true; explicitNulls = false })
    }
}

/** Configuration of [BearerAuth]: where the session token comes from. */
class BearerAuthConfig {
    var tokenProvider: suspend () -> String? = { null }
}

/** Adds `Authorization: Bearer <token>` when the provider returns a token. */
val BearerAuth: ClientPlugin<BearerAuthConfig> = createClientPlugin(
    "BearerAuth",
    ::BearerAuthConfig,
) {
    val tokenProvider = pluginConfig.tokenProvider
    // Runs per request; a null token sends no Authorization header.
    onRequest { request, _ ->
        tokenProvider()?.let { token ->
            request.header("Authorization", "Bearer $token")
        }
    }
}
