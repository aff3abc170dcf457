package com.zallavan.detect.auth

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zallavan.detect.MainActivity
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.login.PASSWORD_TAG
import com.zallavan.detect.ui.login.USERNAME_TAG
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs as a user meets them: MainActivity, AppRoot and the container, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class AuthJourneyTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val loginScreen = hasTestTag(USERNAME_TAG)
    // The capture screen's top-bar menu; signed in, the refused licence shows the block panel beneath it.
    private val captureScreen = hasContentDescription("Menu")
    private val blockPanel = hasText("Your history is still available.")
    private val spinner = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    private fun launch(steps: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { steps() }

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun storedToken() = runBlocking { app.container.secureStore.get("session_token") }

    /** POST /auth/logout with [token] straight to the server; its status. */
    private fun endOnServer(url: String, token: String?) =
        (URL("$url/auth/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            responseCode.also { disconnect() }
        }

    @Test fun startShowsASpinnerWhileTheSessionIsCheckedThenTheLoginScreen() {
        val reply = CountDownLatch(1)
        CannedServer { reply.await(); 401 to """{"success":false}""" }.use { server ->
            runBlocking { app.container.serverAddress.override(server.url) }
            try {
                launch {
                    compose.awaitNode(spinner)
                    assertFalse(shown(loginScreen))
                    reply.countDown()
                    compose.awaitNode(loginScreen)
                    compose.onNodeWithText("Sign in").assertExists()
                    assertEquals("GET /auth/me", server.requests.single().first)
                }
            } finally {
                reply.countDown()
            }
        }
    }

    @Test fun signIn() = standInServer().use { server ->
        launch {
            compose.awaitNode(loginScreen)
            val button = compose.onNodeWithText("Sign in")
            compose.onNodeWithTag(USERNAME_TAG).performTextInput("demo")
            button.assertIsNotEnabled()
            compose.onNodeWithTag(PASSWORD_TAG).performTextInput("   ")
            button.assertIsNotEnabled()

            compose.onNodeWithTag(PASSWORD_TAG).performTextReplacement("wrong")
            button.performClick()
            compose.awaitNode(hasText("Wrong username or password."))

            runBlocking { app.container.serverAddress.override(deadAddress()) }
            compose.onNodeWithTag(PASSWORD_TAG).performTextReplacement("demo-pass")
            button.performClick()
            compose.awaitNode(hasText("No connection to the server."))

            runBlocking { app.container.serverAddress.override(server.url) }
            button.performClick()
            compose.awaitNode(captureScreen)
            compose.awaitNode(blockPanel)
        }
    }

    @Test fun aRememberedSessionIsRestoredOnStart() = standInServer().use {
        rememberSession()
        launch {
            compose.awaitNode(blockPanel)
            compose.onNode(captureScreen).assertExists()
            assertFalse(shown(loginScreen))
        }
    }

    @Test fun aSessionRefusedByTheServerDropsBackToSignIn() = standInServer().use { server ->
        rememberSession()
        launch {
            compose.awaitNode(captureScreen)
            assertEquals(200, endOnServer(server.url, storedToken()))
            // The next call that carries the session (PUT /auth/language) is answered 401.
            compose.onNodeWithText("EN").performClick()
            compose.onNodeWithText("Polski").performClick()
            compose.awaitNode(loginScreen)
            assertNull(storedToken())
        }
    }

    @Test fun logOutFromTheMenuReturnsToSignIn() = standInServer().use { server ->
        rememberSession()
        val token = storedToken()
        launch {
            compose.awaitNode(captureScreen)
            compose.onNode(captureScreen).performClick()
            compose.onNodeWithText("Log out").performClick()
            compose.awaitNode(loginScreen)
        }
        assertNull(storedToken())
        // The server ended the session too.
        assertEquals(401, endOnServer(server.url, token))
    }
}
