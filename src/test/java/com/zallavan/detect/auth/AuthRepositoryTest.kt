package com.zallavan.detect.auth

import com.zallavan.detect.data.api.AuthRepository
import com.zallavan.detect.data.api.AuthUser
import com.zallavan.detect.data.api.LoginResult
import com.zallavan.detect.data.api.RemoteDetectionEngine
import com.zallavan.detect.data.api.createHttpClient
import com.zallavan.detect.data.secure.SecureStore
import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.Shape
import com.zallavan.stubs.StandInServer
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository's branches and the bearer header, over the app's own HTTP client. */
@RunWith(RobolectricTestRunner::class) // Ktor takes the android.os.Build on the class path for Android
class AuthRepositoryTest {
    /**
     * The tests read values directly to see what a call stored or cleared, and seed it to fake an
     * existing session.
     */
    private val store = object : SecureStore {
        val values = HashMap<String, String>()
        override suspend fun get(key: String) = values[key]
        override suspend fun put(key: String, value: String) { values[key] = value }
        override suspend fun clear(key: String) { values.remove(key) }
    }
    /**
     * Stays 0 for every outcome of me, including a 401, while refused language syncs and
     * detections raise it.
     */
    private var refusals = 0
    private var url = ""
    /**
     * The supplier is read on every request, so the bearer header changes as soon as the store
     * does.
     */
    private val client = createHttpClient(OkHttp.create()) { store.get("session_token") }
    /**
     * The address is a lambda reading url on each call, so reassigning url redirects the next
     * request.
     */
    private val repo = AuthRepository(client, store, { url }, { refusals++ })

    private val demo = AuthUser("demo", "en")

    @Test fun loginAnswers() = runBlocking {
        StandInServer(File("stubs")).start().use { server ->
            url = server.url
            // A wrong password for anna leaves the store untouched; a right one stores exactly the
            // three session keys.
            assertEquals(LoginResult.InvalidCredentials, repo.login("anna", "demo-pass"))
            assertTrue(store.values.isEmpty())
            assertEquals(LoginResult.Success(AuthUser("anna", "pl")), repo.login("anna", "anna-pass"))
            assertEquals(setOf("session_token", "session_username", "session_language"), store.values.keys)
        }
        store.values.clear()
        CannedServer { 200 to """{"success":true,"user":{"username":"demo"}}""" }.use { server ->
            url = server.url
            // A 200 without a token is a bad answer and leaves no half session behind.
            assertTrue(repo.login("demo", "demo-pass") is LoginResult.BadResponse)
            // A non-JSON error page is a bad answer too, not an unreachable server.
            server.answer = { 502 to "<html>bad gateway</html>" }
            assertTrue(repo.login("demo", "demo-pass") is LoginResult.BadResponse)
        }
        assertTrue(store.values.isEmpty())
        // Nothing listens on this port, so the connection is refused and login reports
        // Unreachable.
        url = deadAddress()
        assertTrue(repo.login("demo", "demo-pass") is LoginResult.Unreachable)
    }

    @Test fun meKeepsTheSessionUnlessTheServerRefusesIt() = runBlocking {
        CannedServer { 200 to """{"username":"demo"}""" }.use { server ->
            url = server.url
            store.values["session_token"] = "t-1"
            assertEquals(demo, repo.me())
            assertEquals("Bearer t-1", server.requests.single().second)
            // A server error, a 200 without a username and a 403 each still give the demo user, so
            // none of them ends the session.
            for (answer in listOf(500 to """{"error":"down"}""", 200 to """{"user":"demo"}""", 403 to "")) {
                server.answer = { answer }
                assertEquals(answer.toString(), demo, repo.me())
            }
            url = deadAddress()
            assertEquals(demo, repo.me())
            url = server.url
            server.answer = { 401 to """{"success":false}""" }
            // Only a 401 ends the session: me gives null and the stored keys are cleared.
            assertNull(repo.me())
            assertTrue(store.values.isEmpty())
            url = deadAddress()
            // With no token left, me gives null even when the server cannot be reached.
            assertNull(repo.me())
        }
        assertEquals(0, refusals)
    }

    @Test fun logoutAndLanguageSync() = runBlocking {
        StandInServer(File("stubs")).start().use { server ->
            url = server.url
            repo.login("demo", "demo-pass")
            repo.setLanguage("cs")
            assertEquals(AuthUser("demo", "cs"), repo.me())
            assertEquals(0, refusals)
            // Signed out on the server: the next language sync forgets the session and reports it.
            val token = store.values.getValue("session_token")
            repo.logout()
            assertTrue(store.values.isEmpty())
            store.values["session_token"] = token
            repo.setLanguage("pl")
            assertTrue(store.values.isEmpty())
            assertEquals(1, refusals)
        }
        CannedServer { 500 to "" }.use { server ->
            url = server.url
            store.values["session_token"] = "t-2"
            repo.setLanguage("en") // another error status leaves the session alone
            assertEquals("t-2", store.values["session_token"])
            assertEquals(1, refusals)
        }
        url = deadAddress()
        repo.logout() // the server can't be reached: signed out locally all the same
        assertTrue(store.values.isEmpty())
    }

    @Test fun detectRefusedWith401EndsTheSession() = runBlocking {
        StandInServer(File("stubs")).start().use { server ->
            store.values["session_token"] = "revoked"
            val engine = RemoteDetectionEngine(client, store, { server.url }, { refusals++ })
            // detect throws its failure; runCatching captures it so the test can check its type.
            val failure = runCatching { engine.detect(byteArrayOf(1, 2, 3), Shape.DEFAULT) }.exceptionOrNull()
            assertTrue(failure.toString(), failure is DetectionFailure.Rejected)
            assertNull(store.values["session_token"])
            assertEquals(1, refusals)
        }
    }

    @Test fun bearerHeaderFollowsTheStoredToken() = runBlocking {
        CannedServer { 200 to "{}" }.use { server ->
            client.get("${server.url}/auth/me")
            store.values["session_token"] = "t-3"
            client.get("${server.url}/auth/me")
            store.values.clear()
            client.get("${server.url}/auth/me")
            assertEquals(listOf(null, "Bearer t-3", null), server.requests.map { it.second })
        }
    }
}
