package com.zallavan.detect.offline

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zallavan.detect.MainActivity
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.models.OfflineProgress
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val failed = "Couldn't download the models. Tap to retry."
    private fun mode() = runBlocking { app.container.processingModePreference.current() }
    private fun gone(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /** Taps the mode toggle and waits for the offer of both stand-in models. */
    private fun askForOffline() {
        compose.onNodeWithContentDescription("Processing mode").performClick()
        val mb = File("stubs/models").listFiles()!!.filter { it.name.endsWith(".onnx") }.sumOf { it.length() } / (1024 * 1024)
        compose.awaitNode(hasText("Download the models ($mb MB) to count without the internet. Free space: ", substring = true))
    }

    @Test fun offerDownloadThenSwitchToOffline() = standInServer().use {
        rememberSession()
        val seen = ArrayList<OfflineProgress?>()
        val watch = CoroutineScope(Dispatchers.Default).apply { launch { app.container.offlineModels.progress.collect { seen += it } } }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitNode(hasText("Your history is still available."), 20_000)
            askForOffline()
            compose.onNodeWithText("Download").performClick()

            compose.waitUntil(10_000) { mode() == ProcessingMode.OFFLINE }
            watch.cancel()
            assertTrue(seen.any { it is OfflineProgress.Downloading } && seen.last() == null)
            assertTrue(app.container.modelStore.ready())
            assertTrue(gone("Count offline"))
        }
    }

    @Test fun aFailedDownloadCanBeDismissedOrRetried() {
        val port = standInServer().let { it.port.also { _ -> it.close() } }
        fun up() = StandInServer(File("stubs")).start(port)
        up().use { first ->
            rememberSession()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.awaitNode(hasText("Your history is still available."), 20_000)
                askForOffline()
                first.close()
                compose.onNodeWithText("Download").performClick()
                compose.awaitNode(hasText(failed))
                // The update banner has its own dismiss; this is the offline banner's.
                compose.onNode(hasContentDescription("Dismiss") and hasParent(hasText(failed))).performClick()
                compose.waitUntil { gone(failed) }

                // With the server away the offer says so.
                compose.onNodeWithContentDescription("Processing mode").performClick()
                compose.awaitNode(hasText("Couldn't reach the server. Try again later."))
                compose.onNodeWithText("Not now").performClick()
                assertEquals(ProcessingMode.ONLINE, mode())

                up().use { again ->
                    askForOffline()
                    again.close()
                    compose.onNodeWithText("Download").performClick()
                    compose.awaitNode(hasText(failed))
                }
                // Back up, a tap on the banner retries and finishes.
                up().use {
                    compose.onNodeWithText(failed).performClick()
                    compose.waitUntil(10_000) { mode() == ProcessingMode.OFFLINE }
                    assertTrue(gone(failed))
                }
            }
        }
    }
}
