/*
 * Drives MainActivity end to end under Robolectric against the server that standInServer() opens,
 * checking language, theme, processing mode, the about sheet, the licence gate and the diagnostics
 * journal as they appear in the compose tree and in the app container. Every test runs its screen
 * steps inside launch, which opens an ActivityScenario and closes it when the steps return. A
 * second launch in the same test is therefore a fresh start that can only see what the first one
 * persisted. Expected texts come from text() in the language under test, so the assertions follow
 * the app's string resources. Tests that begin past sign-in call rememberSession() before
 * launching.
 */
package com.zallavan.detect.shell

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zallavan.detect.MainActivity
import com.zallavan.detect.R
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.diagnostics.FaultKind
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.login.PASSWORD_TAG
import com.zallavan.detect.ui.login.USERNAME_TAG
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell's jobs as a user meets them: MainActivity, AppRoot and the container, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class ShellJobsTest {
    /**
     * An empty compose rule hosts no activity of its own. The tree it inspects is whichever
     * activity launch() starts, so every node assertion has to run inside a launch block.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Awaiting this matcher is how the tests know the shell has composed past sign-in before they
     * touch anything else.
     */
    private val menu = hasContentDescription("Menu")

    /**
     * use closes the scenario even when an assertion inside steps throws, so a failed test does
     * not leave the activity running.
     */
    private fun launch(steps: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { steps() }

    /**
     * Opens the picker by clicking the chip that shows the current code, such as "EN", then clicks
     * the target language by its own name.
     */
    private fun pick(current: String, language: String) {
        compose.onNodeWithText(current).performClick()
        compose.onNodeWithText(language).performClick()
    }

    @Test fun languageSwitchRelocalisesKeepsItAndSyncsWithTheServer() = standInServer().use {
        launch {
            compose.awaitNode(hasText(text("en", R.string.login_submit)))
            pick("EN", "Русский")
            compose.awaitNode(hasText(text("ru", R.string.login_submit)))
            // The login field label is rendered in upper case, so the Russian resource is
            // upper-cased before it is looked up.
            compose.onNodeWithText(text("ru", R.string.login_username).uppercase()).assertExists()
            // The switch is persisted as well as shown: the preference flow's first value is
            // already RU.
            assertEquals(Language.RU, runBlocking { app.container.languagePreference.language.first() })

            // anna's language on the server is Polish: applied on sign-in.
            compose.onNodeWithTag(USERNAME_TAG).performTextInput("anna")
            compose.onNodeWithTag(PASSWORD_TAG).performTextInput("anna-pass")
            compose.onNodeWithText(text("ru", R.string.login_submit)).performClick()
            // Awaiting the Polish gallery label confirms two things: sign-in finished, and the
            // language change reached the camera screen.
            compose.awaitNode(hasText(text("pl", R.string.camera_gallery)))
            compose.onNodeWithText(text("pl", R.string.license_blocked_history)).assertExists()

            // The chip now reads "PL", because the server's language replaced the RU picked on the
            // login screen.
            pick("PL", "Čeština")
            compose.awaitNode(hasText(text("cs", R.string.camera_gallery)))
            compose.onNodeWithText(text("cs", R.string.camera_history)).assertExists()
            compose.onNodeWithText(text("cs", R.string.license_blocked_generic)).assertExists()
            assertEquals(Language.CS, runBlocking { app.container.languagePreference.language.first() })
            // The menu is found by its Czech description; the English "Menu" matcher no longer
            // matches after the switch.
            compose.onNode(hasContentDescription(text("cs", R.string.camera_menu))).performClick()
            compose.awaitNode(hasText(text("cs", R.string.about_title)))
            // The server copy of the language changes asynchronously, so me() is polled for up to
            // ten seconds until it reports "cs".
            compose.waitUntil(10_000) { runBlocking { app.container.authRepository.me()?.language } == "cs" }
        }
    }

    @Test fun themeToggleIsKeptAcrossStarts() = standInServer().use {
        rememberSession()
        // Reads the background colour from the semantics of the root's first child. Luminance
        // above 0.5 counts as the light theme and below as dark; white gives 1.0 and near-black
        // gives close to 0.
        fun surfaceLuminance() = compose.onRoot().onChildAt(0).fetchSemanticsNode().config[SemanticsProperties.BackgroundColor]().luminance()
        launch {
            compose.awaitNode(menu)
            assertTrue(surfaceLuminance() > 0.5f)
            compose.onNodeWithContentDescription("Theme").performClick()
            // The theme flips on recomposition, so the check polls instead of asserting once.
            compose.waitUntil(10_000) { surfaceLuminance() < 0.5f }
        }
        // This is a new activity, so starting dark shows that the toggle was stored and not only
        // held in memory.
        launch {
            compose.awaitNode(menu)
            assertTrue(surfaceLuminance() < 0.5f)
        }
    }

    @Test fun offlineModeWithoutModelsOffersTheDownloadAndStaysOnline() = standInServer().use {
        rememberSession()
        launch {
            compose.awaitNode(menu)
            // No models are present, so the toggle offers the download instead of switching modes.
            compose.onNodeWithContentDescription("Processing mode").performClick()
            compose.awaitNode(hasText(text("en", R.string.offline_download)))
            compose.onNodeWithText(text("en", R.string.offline_title)).assertExists()
            // The stored mode stays ONLINE after the offer.
            assertEquals(ProcessingMode.ONLINE, runBlocking { app.container.processingModePreference.current() })
        }
    }

    @Test fun aboutSheetListsTheSessionAndItsUpdateCheckFindsTheRelease() = standInServer().use { server ->
        rememberSession()
        launch {
            // The update banner's message is longer than the version, hence the substring match.
            compose.awaitNode(hasText("Version 1.1.0", substring = true))
            compose.onNodeWithContentDescription("Dismiss").performClick()
            compose.onNode(menu).performClick()
            compose.onNodeWithText("About").performClick()
            // The installed version with its code in brackets; finding it shows the sheet is open.
            compose.awaitNode(hasText("1.0.0 (17)"))
            compose.onNodeWithText("demo").assertExists()
            compose.onNodeWithText("—").assertExists()
            compose.onNodeWithText(server.url).assertExists()
            compose.onNodeWithText("Check for updates").performClick()
            // Found: the sheet closes and the dismissed banner is back.
            compose.awaitNode(hasText("Version 1.1.0", substring = true))
            // onAllNodes returns an empty list instead of failing, which lets the poll wait for
            // the sheet's rows to disappear.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("1.0.0 (17)")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun realStartEndsBlockedWithCaptureOffAndHistoryOpen() = standInServer().use {
        rememberSession()
        launch {
            // After this start, the app lands on the generic blocked message.
            compose.awaitNode(hasText(text("en", R.string.license_blocked_generic)))
            // While blocked, the capture controls are disabled, but History still works and opens
            // the empty list.
            compose.onNodeWithContentDescription("Gallery").assertIsNotEnabled()
            compose.onNodeWithText("Round").assertIsNotEnabled()
            compose.onNodeWithContentDescription("History").assertIsEnabled().performClick()
            compose.awaitNode(hasText(text("en", R.string.history_empty_title)))
        }
    }

    @Test fun faultsAndCrashesAreJournalledThenSentAndPrunedOnSignIn() = standInServer().use { server ->
        Diagnostics.fault(FaultKind.MODEL, "warm-up failed", IllegalStateException("no runner"))
        // The uncaught error ends only this helper thread, not the test thread. join waits for it,
        // so the CRASH entry is in the journal before the next assertion.
        Thread { error("boom") }.apply { start(); join() }
        // The journal keeps entries in the order they happened: the fault first, then the crash.
        assertEquals(listOf(FaultKind.MODEL, FaultKind.CRASH), app.journal.entries().map { it.kind })
        rememberSession()
        launch {
            compose.awaitNode(menu)
            // The upload starts after the launch and runs asynchronously, so the test waits for
            // the server to record it.
            compose.waitUntil(10_000) { server.diagnostics.isNotEmpty() }
            // single() requires exactly one upload carrying both entries. The kinds are read as
            // strings from that body's "entries" array.
            val sent = server.diagnostics.single()["entries"]!!.jsonArray.map { it.jsonObject["kind"]!!.jsonPrimitive.content }
            assertEquals(listOf("MODEL", "CRASH"), sent)
            // The journal is pruned only after a successful send, so it empties some time after
            // the upload.
            compose.waitUntil(10_000) { app.journal.entries().isEmpty() }
        }
    }
}
