/*
 * Composes LicenseGate, CaptureRoute and AboutSheet directly in a bare ComponentActivity, with the
 * repositories and callbacks they need wired in by the test. This puts time, licence tokens and
 * update answers under test control. ComponentActivityDeclared runs at order 0 so the activity is
 * declared before the compose rule at order 1 launches it. Licence states are reached by moving
 * the FakeDevice wall clock and re-resuming the activity. The shape test sends a generated JPEG
 * through detection and then decodes the shared image. GraphicsMode NATIVE makes Robolectric draw
 * real pixels, which both the generated bitmap and the corner-pixel check depend on.
 */
package com.zallavan.detect.shell

import com.zallavan.detect.forgetFileProviderRoots
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.zallavan.detect.CaptureRoute
import com.zallavan.detect.LicenseGate
import com.zallavan.detect.R
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.rectIn
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.camera.AboutInfo
import com.zallavan.detect.ui.camera.AboutSheet
import com.zallavan.detect.ui.review.COUNT_TAG
import com.zallavan.detect.ui.theme.StackCountTheme
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The licence gate and the shape pills through the app's own LicenseGate and CaptureRoute, and the about sheet's check states. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class ShellScreensTest {
    @get:Rule(order = 0) val declared = ComponentActivityDeclared()
    /**
     * The scenario behind this rule is what resume() moves through lifecycle states.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A presence check that does not throw, so several texts can be combined in one assertion.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Stepping back to STARTED and then to RESUMED fires a new resume. That is the event the gate
     * rereads on; asking for RESUMED while already resumed would change nothing.
     */
    private fun resume() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun gateRereadsOnEveryResumeAndShowsOkWarnAndBlocked() {
        val licensor = TestLicensor()
        val device = FakeDevice(wall = T0)
        val repo = testRepository(licensor, device)
        // The token is issued at T0, warns from T0 + 10 days, is good until T0 + 20 days and is
        // limited by "unpaid". accept must take it for "demo" before the UI is composed.
        runBlocking { assertTrue(repo.accept(licensor.token(T0, T0 + 10 * DAY, T0 + 20 * DAY, limit = "unpaid"), "demo")) }
        // The permission is granted up front because the capture controls are asserted enabled
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.setContent {
            StackCountTheme(darkTheme = false) {
                // The first reader calls repo.checkpoint() and then returns the state only if it
                // is already known. The second asks repo.state for it.
                LicenseGate({ repo.checkpoint(); repo.stateIfKnown("demo") }, { repo.state("demo") }, "demo") {
                    CaptureRoute(app.container, "demo", Language.EN, Theme.LIGHT, license = it)
                }
            }
        }
        // The warning embeds the good-until day, T0 + 20 days, formatted with DateFormat MEDIUM in
        // the default locale, as the app is expected to render it.
        val warning = text("en", R.string.license_warn_unpaid, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(T0 + 20 * DAY)))
        val blocked = text("en", R.string.license_blocked_unpaid)

        compose.awaitNode(hasContentDescription("Gallery"))
        compose.onNodeWithContentDescription("Gallery").assertIsEnabled()
        compose.onNodeWithContentDescription("Take photo").assertIsEnabled()
        // At T0 the clock is before warn_from, so neither banner shows.
        assertTrue(!shown(warning) && !shown(blocked))

        // Day 15 lies between warn_from (day 10) and good_until (day 20). That gives the warning
        // while the controls stay enabled.
        device.wall = T0 + 15 * DAY
        resume()
        compose.awaitNode(hasText(warning))
        compose.onNodeWithContentDescription("Gallery").assertIsEnabled()

        // At exactly day 20 good_until is reached, and the state becomes blocked with the unpaid
        // message. The warning disappears and only History stays enabled.
        device.wall = T0 + 20 * DAY
        resume()
        compose.awaitNode(hasText(blocked))
        assertTrue(!shown(warning))
        compose.onNodeWithContentDescription("Gallery").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Take photo").assertIsNotEnabled()
        compose.onNodeWithText("Round").assertIsNotEnabled()
        compose.onNodeWithContentDescription("History").assertIsEnabled()
    }

    @Test fun squarePillIsKeptAndDetectionAndExportUseIt() = standInServer().use {
        forgetFileProviderRoots()
        rememberSession()
        compose.setContent {
            StackCountTheme(darkTheme = false) { CaptureRoute(app.container, "demo", Language.EN, Theme.LIGHT) }
        }
        compose.onNodeWithText("Square").performClick()
        // The pill writes the preference asynchronously; the next wait checks that the pill also
        // shows as selected.
        compose.waitUntil(10_000) { runBlocking { app.container.shapePreference.shape.first() } == Shape.SQUARE }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Square") and isSelected()).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Gallery").performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // Drains the started activities until it reaches the gallery pick intent, skipping any
        // launched before it. The result handed back is a file URI to the generated JPEG.
        val picker = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action?.contains("PICK") == true }
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(squaresJpeg())))
        // The count tag appears only after detection has returned, so the wait is given thirty
        // seconds.
        compose.awaitNode(hasTestTag(COUNT_TAG), 30_000)
        // Takes the newest runs for "demo" from page 0. single() requires the pick to have
        // produced exactly one run.
        val run = runBlocking { app.container.localHistory.run { get(page("demo", 0).single().id)!! } }
        assertEquals(Shape.SQUARE, run.result.shape)

        // The shared image outlines each box as a square: its corner carries the accent.
        compose.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        compose.waitForIdle()
        compose.onNodeWithText("Share").performClick()
        // Waiting for the chooser means the file under cache/shared has already been written.
        compose.waitUntil(10_000) { shadowOf(compose.activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        val shared = File(app.cacheDir, "shared").listFiles()!!.single().readBytes()
        val image = BitmapFactory.decodeByteArray(shared, 0, shared.size)
        // Maps the first box into pixel coordinates of the run's image and samples its top-left
        // corner. Blue above 180 and red below 120 rule out both the light ground (230, 230, 225)
        // and the dark squares (40, 40, 50).
        val box = run.result.boxes.first().rectIn(run.width.toFloat(), run.height.toFloat())
        val corner = image.getPixel(box.left.toInt(), box.top.toInt())
        assertTrue("corner ${Integer.toHexString(corner)}", Color.blue(corner) > 180 && Color.red(corner) < 120)
    }

    @Test fun aboutCheckShowsCheckingThenUpToDate() {
        // The answer is held back so the test can see the pending "Checking…" state before
        // completing it.
        val answer = CompletableDeferred<Boolean>()
        var dismissed = false
        compose.setContent {
            StackCountTheme(darkTheme = false) {
                AboutSheet(AboutInfo("1.0.0 (17)", "demo", "42", "http://127.0.0.1:1"), { answer.await() }, { dismissed = true })
            }
        }
        compose.onNodeWithText("42").assertExists()
        compose.onNodeWithText("Check for updates").performClick()
        // While the check is pending, the button shows "Checking…" and cannot be pressed again.
        compose.onNodeWithText("Checking…").assertIsNotEnabled()
        // false means no newer release: the sheet reports up to date, re-enables the button and
        // does not dismiss itself.
        answer.complete(false)
        compose.awaitNode(hasText("You're up to date"))
        compose.onNodeWithText("Check for updates").assertIsEnabled()
        assertFalse(dismissed)
    }

    /** Dark squares in a row on a light ground, which the stand-in /detect counts. */
    private fun squaresJpeg(): File {
        val bitmap = Bitmap.createBitmap(440, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(230, 230, 225))
        val paint = Paint().apply { color = Color.rgb(40, 40, 50) }
        // Three 80 px squares spaced 120 px apart span x 60–140, 180–260 and 300–380, all at y
        // 60–140, with 40 px of ground between them.
        repeat(3) { canvas.drawRect(60f + 120f * it, 60f, 140f + 120f * it, 140f, paint) }
        // Encoded as JPEG at quality 90 so the file can be picked like a gallery photo.
        return File(app.cacheDir, "squares.jpg").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }
}
