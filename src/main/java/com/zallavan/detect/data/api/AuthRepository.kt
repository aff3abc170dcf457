package com.zallavan.detect.data.api

import com.zallavan.detect.data.secure.SecureStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * Account sessions: log in against the backend, keep the session token in
 * the secure store, and report who is signed in.
 *
 * Validity is re-checked against the server ([me]) rather than trusted from
 * local state; a 401 there forgets the token and reports signed-out. The
 * remembered identity is used when the server cannot give an answer.
 */
class AuthRepository(
    private val client: HttpClient,
    private val secureStore: SecureStore,
    private val baseUrl: suspend () -> String,
    /**
     * Called when the server rejects the session with a 401 while the
     * language is being synced, after the local session has been forgotten.
     */
    private val onUnauthorized: suspend () -> Unit = {},
) {
    suspend fun login(username: String, password: String): LoginResult {
        val response = try {
            client.post("${baseUrl()}/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(username, password, true))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops, instead of a cancelled
            // login being reported as Unreachable.
            throw e
        } catch (e: Exception) {
            return LoginResult.Unreachable(e)
        }
        // Only a 401 means bad credentials. Any other status goes on to body parsing, so an error
        // page ends up as BadResponse.
        if (response.status == HttpStatusCode.Unauthorized) return LoginResult.InvalidCredentials

        return try {
            val body: LoginResponseDto = response.body()
            val user = body.user
            val token = body.token
            // All three are required. On a partial answer nothing is stored, so no half-written
            // session is left behind.
            if (!body.success || user == null || token == null) {
                return LoginResult.BadResponse(
                    "http=${response.status.value} success=${body.success} " +
                        "user=${user != null} token=${token != null}",
                )
            }
            // The token is stored before the identity. A failed remember() is swallowed, so the
            // session still counts as valid.
            secureStore.put(KEY_SESSION_TOKEN, token)
            AuthUser(user.username, user.language).also { remember(it) }
                .let { LoginResult.Success(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The offline case is Unreachable; reaching here means the server
            // answered. Say what arrived.
            LoginResult.BadResponse("${e::class.simpleName}: ${e.message}")
        }
    }

    /** Who the server currently recognises as signed in; null = signed out. */
    suspend fun me(): AuthUser? {
        val response = try {
            client.get("${baseUrl()}/auth/me")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unknown validity: show the remembered identity.
            return remembered()
        }
        return when (response.status) {
            HttpStatusCode.Unauthorized -> {
                // Forgetting first means a later remembered() also reports signed out, not the
                // stale identity.
                forget()
                null
            }
            HttpStatusCode.OK -> try {
                val body: MeResponseDto = response.body()
                AuthUser(body.username, body.language).also { remember(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // An unreadable body says nothing about the session's
                // validity, so keep it.
                remembered()
            }
            // Any other status: keep the session, same as the network-error
            // branch.
            else -> remembered()
        }
    }

    /** Best-effort server logout, then locally forget. */
    suspend fun logout() {
        try {
            client.post("${baseUrl()}/auth/logout")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Offline or server gone: local state is forgotten regardless.
        }
        // Runs whether or not the server call went through, so logout always ends signed out
        // locally.
        forget()
    }

    private suspend fun remembered(): AuthUser? {
        // A session needs both a token and a username; either missing means
        // signed out.
        if (secureStore.get(KEY_SESSION_TOKEN) == null) return null
        val username = secureStore.get(KEY_SESSION_USERNAME) ?: return null
        // A missing language falls back to the default rather than failing the session.
        val language = secureStore.get(KEY_SESSION_LOCALE) ?: Language.DEFAULT.code
        return AuthUser(username, language)
    }

    private suspend fun remember(user: AuthUser) {
        try {
            secureStore.put(KEY_SESSION_USERNAME, user.username)
            secureStore.put(KEY_SESSION_LOCALE, user.language)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The session token is what matters; the identity is cosmetic.
        }
    }

    private suspend fun forget() {
        // The token is cleared first. If a later clear throws, remembered() already reports signed
        // out.
        secureStore.clear(KEY_SESSION_TOKEN)
        secureStore.clear(KEY_SESSION_USERNAME)
        secureStore.clear(KEY_SESSION_LOCALE)
    }

    // ------- Language sync ----------------------------------

    /** Persist the in-app language server-side. Errors are swallowed. */
    suspend fun setLanguage(language: String) {
        try {
            val response = client.put("${baseUrl()}/auth/language") {
                contentType(ContentType.Application.Json)
                setBody(LanguageRequest(language))
            }
            // A 401 here is a revoked session: forget and notify, so the user
            // is not left believing they are still signed in.
            raiseIfSessionRevoked(response)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Offline / revoked: nothing to persist.
        }
    }

    // Only a 401 acts. Other error statuses leave the session untouched.
    private suspend fun raiseIfSessionRevoked(response: HttpResponse) {
        if (response.status != HttpStatusCode.Unauthorized) return
        forget()
        // This runs after forget(), so the callback sees the signed-out state. In setLanguage its
        // exceptions are swallowed.
        onUnauthorized()
    }

    private companion object {
        /**
         * These are the stored key names. Renaming one strands sessions already saved under the
         * old name.
         */
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_SESSION_USERNAME = "session_username"
        const val KEY_SESSION_LOCALE = "session_language"
    }
}
