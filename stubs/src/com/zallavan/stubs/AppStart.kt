// The start command's runner: stands in for launching the app on a phone. It starts the
// stand-in server (StandInServer.kt) on loopback, points the app's own server setting at it
// (ServerAddress.override, stored in DataStore) before the first screen, launches
// com.zallavan.detect.MainActivity through StackCountApp under Robolectric, waits for the
// first screen, prints its text and saves a screenshot to target/app-start.png.
//
//     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
//
// Optional: -Dstandin.port=N serves on that port instead of a free one. Not part of the
// normal test run (surefire excludes it; -Dtest selects it).
package com.zallavan.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zallavan.detect.MainActivity
import com.zallavan.detect.StackCountApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone-sized screen
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandInServer(File("stubs")).start(System.getProperty("standin.port")?.toIntOrNull() ?: 0).use { server ->
            println("stand-in server: ${server.url}")
            // StackCountApp.onCreate has run (Robolectric builds the Application before the test);
            // the setting is written before the activity composes its first screen.
            val app = ApplicationProvider.getApplicationContext<StackCountApp>()
            runBlocking {
                app.container.serverAddress.override(server.url)
                println("app server setting: ${app.container.serverAddress.current()}")
            }

            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The first screen: past the spinner shown while the stored session is checked.
                val settled = runCatching {
                    compose.waitUntil(FIRST_SCREEN_TIMEOUT_MS) { screenTexts().isNotEmpty() && !spinning() }
                }.isSuccess
                compose.waitForIdle()
                val texts = screenTexts()
                println("---- first screen${if (settled) "" else " (still loading after $FIRST_SCREEN_TIMEOUT_MS ms)"} ----")
                texts.forEach(::println)
                println("---- end of first screen ----")

                val out = File("target/app-start.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    out.parentFile?.mkdirs()
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screenshot: ${out.absolutePath}")
                assertTrue("the first screen shows no text", texts.isNotEmpty())
                assertTrue("no screenshot written", out.length() > 0)
            }
        }
    }

    /** Every text, field content and content description on screen, in tree order, over all windows. */
    private fun screenTexts(): List<String> {
        val out = ArrayList<String>()
        fun visit(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] ${it.text}" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon] $it" }
            node.children.forEach(::visit)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::visit)
        return out.filter { it.isNotBlank() }
    }

    /** Whether an indeterminate progress indicator (the session-check spinner) is on screen. */
    private fun spinning(): Boolean {
        fun visit(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate ||
                node.children.any(::visit)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).any(::visit)
    }

    private companion object {
        const val FIRST_SCREEN_TIMEOUT_MS = 20_000L
    }
}
