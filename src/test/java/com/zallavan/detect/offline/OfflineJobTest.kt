/*
 * Drives the offline mode end to end with Compose tests on Robolectric. In these tests,
 * MainActivity offers the models, downloads them from StandInServer and switches the saved mode. A
 * download that fails shows a banner that can be dismissed or tapped to retry. A photo picked on
 * the capture route is counted on the device. There is no activity in the compose rule: each test
 * launches one through ActivityScenario, and the rule attaches to it. Progress and mode are read
 * from app.container, and model warm-up and release are observed through the "OfflineTiming" log
 * tag that Robolectric captures.
 */
package com.zallavan.detect.offline

import com.zallavan.detect.declareComponentActivity
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zallavan.detect.CaptureRoute
import com.zallavan.detect.MainActivity
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.models.OfflineProgress
import com.zallavan.detect.models.StoredModel
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.review.COUNT_TAG
import com.zallavan.detect.ui.theme.StackCountTheme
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineJobTest {
    /**
     * An empty rule: the activity comes from ActivityScenario, not from the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The banner text that several waits and the dismiss lookup match exactly.
     */
    private val failed = "Couldn't download the models. Tap to retry."
    /**
     * Blocks to read the saved processing mode, so waitUntil can poll it.
     */
    private fun mode() = runBlocking { app.container.processingModePreference.current() }
    /**
     * True once no node shows the text.
     */
    private fun gone(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /** Taps the mode toggle and waits for the offer of both stand-in models. */
    private fun askForOffline() {
        compose.onNodeWithContentDescription("Processing mode").performClick()
        // Total size of the .onnx files under stubs/models in whole MiB, using integer division;
        // for example, 3.9 MiB shows as 3.
        val mb = File("stubs/models").listFiles()!!.filter { it.name.endsWith(".onnx") }.sumOf { it.length() } / (1024 * 1024)
        // Matched as a substring, because the free-space figure that follows varies.
        compose.awaitNode(hasText("Download the models ($mb MB) to count without the internet. Free space: ", substring = true))
    }

    @Test fun offerDownloadThenSwitchToOffline() = standInServer().use {
        rememberSession()
        val seen = ArrayList<OfflineProgress?>()
        // Collects every progress value on a background scope started before the activity, so
        // early emissions are recorded too.
        val watch = CoroutineScope(Dispatchers.Default).apply { launch { app.container.offlineModels.progress.collect { seen += it } } }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The first screen may take a while under Robolectric, hence the 20-second wait.
            compose.awaitNode(hasText("Your history is still available."), 20_000)
            askForOffline()
            compose.onNodeWithText("Download").performClick()

            compose.waitUntil(10_000) { mode() == ProcessingMode.OFFLINE }
            // Stops the collector before reading seen, so the list no longer changes during the
            // checks.
            watch.cancel()
            // At least one Downloading state was seen, and progress ended at null once the
            // download finished.
            assertTrue(seen.any { it is OfflineProgress.Downloading } && seen.last() == null)
            assertTrue(app.container.modelStore.ready())
            // Once the mode is offline, the "Count offline" prompt is no longer shown.
            assertTrue(gone("Count offline"))
        }
    }

    @Test fun aFailedDownloadCanBeDismissedOrRetried() {
        // Starts a server only to learn a port and then closes it, so up() can restart a server on
        // that same port again and again.
        val port = standInServer().let { it.port.also { _ -> it.close() } }
        // Each call serves the stubs folder again on the remembered port.
        fun up() = StandInServer(File("stubs")).start(port)
        up().use { first ->
            rememberSession()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.awaitNode(hasText("Your history is still available."), 20_000)
                askForOffline()
                // The offer has already loaded, so closing the server now makes the Download tap
                // fail.
                first.close()
                compose.onNodeWithText("Download").performClick()
                compose.awaitNode(hasText(failed))
                // The update banner has its own dismiss; this is the offline banner's.
                compose.onNode(hasContentDescription("Dismiss") and hasParent(hasText(failed))).performClick()
                // The dismiss removes the failure banner.
                compose.waitUntil { gone(failed) }

                // With the server away the offer says so.
                compose.onNodeWithContentDescription("Processing mode").performClick()
                // With the catalogue unreachable, the offer shows the server error instead of a
                // size.
                compose.awaitNode(hasText("Couldn't reach the server. Try again later."))
                compose.onNodeWithText("Not now").performClick()
                // Declining keeps the mode online.
                assertEquals(ProcessingMode.ONLINE, mode())

                up().use { again ->
                    askForOffline()
                    // Closed again after the offer appeared, so this download also ends in the
                    // failure banner.
                    again.close()
                    compose.onNodeWithText("Download").performClick()
                    compose.awaitNode(hasText(failed))
                }
                // Back up, a tap on the banner retries and finishes.
                up().use {
                    // A tap on the banner itself retries, and it succeeds now that the server is
                    // up.
                    compose.onNodeWithText(failed).performClick()
                    compose.waitUntil(10_000) { mode() == ProcessingMode.OFFLINE }
                    assertTrue(gone(failed))
                }
            }
        }
    }

    @Test fun aPhotoIsCountedOnTheDevice() = standInServer().use {
        rememberSession()
        val store = app.container.modelStore
        // Installs both models directly: it copies each stub file to the store's weights path and
        // records its wire name, size and modification time, so no download is needed.
        store.remember(Shape.entries.map { shape ->
            val file = File("stubs/models/${shape.wire}.onnx").copyTo(store.weights(shape))
            StoredModel(shape.wire, file.length(), file.lastModified())
        })
        // The test relies on the OfflineTiming traces appearing while verbose is on.
        Diagnostics.verbose = true
        // Polls Robolectric's captured log for a line under "OfflineTiming" with exactly this
        // message.
        fun awaitTrace(message: String) = compose.waitUntil(10_000) { ShadowLog.getLogsForTag("OfflineTiming").any { it.msg == message } }
        // Switching to offline is expected to warm up the circle model.
        runBlocking { app.container.processingModePreference.select(ProcessingMode.OFFLINE) }
        awaitTrace("warm-up done for circle")

        // Behind the licence gate: the capture route with an Ok licence in a plain ComponentActivity.
        declareComponentActivity()
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { StackCountTheme { CaptureRoute(app.container, "demo", Language.EN, Theme.LIGHT, LicenseState.Ok) } } }
            // The Gallery tap starts an activity for a result, which the shadow records.
            compose.onNodeWithContentDescription("Gallery").performClick()
            compose.waitForIdle()
            val photo = Uri.fromFile(discs(File(app.cacheDir, "discs.jpg")))
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Drains the recorded activity starts until one whose action contains PICK. The
                // sequence ends at null, so first throws if no such start was recorded.
                val pick = generateSequence { shadow.nextStartedActivityForResult }.first { "PICK" in it.intent.action.orEmpty() }
                // Answers the pick with the discs photo, as a gallery app would.
                shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
            }
            // On-device inference under Robolectric can be slow, so this wait is 30 seconds.
            compose.awaitNode(hasTestTag(COUNT_TAG), 30_000)
            // Seven discs were drawn, so the count must be 7.
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("7")
            // The result label names the on-device path and the CPU accelerator.
            compose.awaitNode(hasTextExactly("On device · Accelerator CPU"))
        }

        // A shape change warms the other model; low memory lets it go.
        runBlocking { app.container.shapePreference.select(Shape.SQUARE) }
        awaitTrace("warm-up done for square")
        // Simulates the system's low-memory callback, which is expected to release the offline
        // model.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        awaitTrace("offline model released (system asked)")
        Diagnostics.verbose = false
    }

    /**
     * A 320×160 photo (letterboxed into the stand-in model's 320 square with 80 px bands) with
     * seven dark discs, each centred on one of the model's 16 px cells.
     */
    private fun discs(file: File): File {
        // 320×160 fits a 320 square with a scale of 1, so the letterbox adds 80-pixel bands above
        // and below.
        val bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A light background and dark discs give strong contrast.
        canvas.drawColor(Color.rgb(230, 230, 225))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 30, 40) }
        // The x positions are 40, 72, …, 232 (8 + 32·(i + 1)) and y alternates between 40 and 104.
        // After the 80 px band, y becomes 120 and 184, which are 8 + 16·7 and 8 + 16·11, the
        // centres of 16 px cells.
        for (i in 0 until 7) canvas.drawCircle(8f + 32f * (i + 1), if (i % 2 == 0) 40f else 104f, 6f, paint)
        // Written as JPEG at quality 95, so the picked file decodes like an ordinary photo.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }
}
