/*
 * Tests the review shown once a live capture is counted, against StandInServer. It checks the
 * view, zoom, full-screen and region toggles, and the threshold slider with its saved value. It
 * checks feedback rating and sending and the unsent-feedback prompt, and saving or sharing the
 * marked image, including the permission request below Android 10. Results are checked on screen,
 * in the local record that stored() reads back, and on the server through detectionField by the
 * record's remoteId. One test renders FeedbackCard directly, to check which record a rating goes
 * to.
 */
package com.zallavan.detect.review

import com.zallavan.detect.forgetFileProviderRoots
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import com.zallavan.detect.*
import com.zallavan.detect.capture.*
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.data.db.StoredRun
import com.zallavan.detect.ui.review.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Review of a live capture: CaptureScreen's Done state, as CaptureRoute wires it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveReviewTest : OnActivity() {
    /**
     * Reads the only record of owner "demo" and fetches it in full. single() throws if the history
     * holds zero or several records.
     */
    private fun stored(): StoredRun = runBlocking { app.container.localHistory.run { get(page("demo", 0).single().id)!! } }

    /**
     * Polls the stored record for up to 10 seconds until the condition holds.
     */
    private fun awaitStored(condition: (StoredRun) -> Boolean) = compose.waitUntil(10_000) { condition(stored()) }

    /**
     * Finds the node by its text and hands it to the inherited tap.
     */
    private fun tap(text: String) = tap(compose.onNodeWithText(text))

    @Test fun theResultShowsItsStatsAndTogglesViewZoomFullscreenAndRegion() {
        standInServer().use {
            counted()
            compose.onNodeWithText("By class").assertExists()
            compose.onNodeWithText("Circles").assertExists()
            // "Original" removes the box overlay and "Marked" brings it back.
            compose.onNodeWithText("Original").performClick()
            compose.onNodeWithTag(BOXES_TAG).assertDoesNotExist()
            compose.onNodeWithText("Marked").performClick()
            compose.onNodeWithTag(BOXES_TAG).assertExists()

            // One zoom step goes from 100% to 125%, and a tap on the level returns to 100%.
            compose.onNodeWithContentDescription("Zoom in").performClick()
            compose.onNodeWithTag(ZOOM_LEVEL_TAG).assertTextEquals("125%").performClick()
            compose.onNodeWithTag(ZOOM_LEVEL_TAG).assertTextEquals("100%")
            compose.onNodeWithContentDescription("Open full screen").performClick()
            compose.onNodeWithContentDescription("Close full screen").performClick()
            compose.onNodeWithContentDescription("Close full screen").assertDoesNotExist()
            // Region mode shows its dragging hint.
            compose.onNodeWithText("Region").performClick()
            compose.onNodeWithText("Drag the corners to set the region").assertExists()
        }
    }

    @Test fun theSliderChangesTheCountAndTheThresholdIsSavedOnLeaving() {
        standInServer().use { server ->
            counted(stackJpeg(45, 45, 45, 45, 35, 35))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("6")
            // The slider is set to 0.74, and it is shown and saved as 75% / 0.75.
            compose.onNodeWithTag(THRESHOLD_TAG).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.74f) }
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("4")
            compose.onNodeWithText("75%").assertExists()

            // The threshold is saved only when the screen is left.
            compose.onNodeWithText("Continue").performClick()
            awaitStored { it.conf == 0.75f }
            // The server copy gets the same threshold; !! fails if the record has no remoteId.
            compose.waitUntil(10_000) { server.detectionField(stored().remoteId!!, "conf") == 0.75f }
        }
    }

    @Test fun feedbackIsKeptLocallySentAndAskedAboutWhenLeftUnsent() {
        standInServer().use { server ->
            counted()
            // The rating is stored locally before anything is sent.
            tap(compose.onNodeWithContentDescription("Count is right"))
            awaitStored { it.feedback?.rating == FeedbackRating.UP }
            compose.onNodeWithTag(FEEDBACK_COMMENT_TAG).performScrollTo().performTextInput("five discs")
            tap("Send feedback")
            compose.awaitNode(hasText("Feedback sent"))
            awaitStored { it.feedbackSent }
            // The server holds the rating and the comment as a JSON object.
            assertEquals("""{"rating":"up","comment":"five discs"}""", server.detectionField(stored().remoteId!!, "feedback").toString())

            // Changing the rating after sending makes a new rating that has not been sent.
            tap(compose.onNodeWithContentDescription("Count is wrong"))
            awaitStored { it.feedback?.rating == FeedbackRating.DOWN }
            compose.onNodeWithText("Continue").performClick()
            // Leaving with unsent feedback asks first.
            compose.onNodeWithText("Unsent feedback").assertExists()
            compose.onNodeWithText("Leave unsent").performClick()
            // "Leave unsent" goes back to the capture screen, where Gallery is shown.
            compose.onNodeWithContentDescription("Gallery").assertExists()
        }
    }

    @Test fun aCardSwitchedToAnotherRecordRatesTheOldRecordNotTheNewOne() {
        val record = mutableStateOf("a")
        val rated = mutableListOf<String>()
        compose.setContent {
            // The id is read during composition, so each onRate lambda captures the id of its own
            // composition.
            val id = record.value
            FeedbackCard(id, null, false, onRate = { _, _ -> rated += id }, onSend = { UploadOutcome.Refused })
        }
        compose.onNodeWithContentDescription("Count is right").performClick()
        record.value = "b"
        compose.waitForIdle()
        // Two calls, both for a: once the card switches to b, no rating reaches b.
        assertEquals(listOf("a", "a"), rated)
    }

    @Test fun theResultIsSavedToTheGalleryOrSharedOrRefusedWithoutPermission() {
        forgetFileProviderRoots()
        standInServer().use {
            counted()
            tap("Save image")
            compose.awaitNode(hasText("Saved to gallery"))
            // Robolectric records content resolver inserts; the last one is the gallery save.
            val insert = shadowOf(app.contentResolver).insertStatements.last()
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
            assertEquals("Pictures/StackCount", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

            tap("Share")
            val activity = shadowOf(compose.activity)
            var chooser: Intent? = null
            // Each poll drains the started activities and looks for the share chooser.
            compose.waitUntil(10_000) {
                chooser = generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                chooser != null
            }
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
            // The shared stream is a content URI with the app's .files authority, not a file path.
            assertEquals("com.zallavan.detect.files", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

            // Below Android 10 the gallery write asks for the storage permission first.
            val sdk = Build.VERSION.SDK_INT
            // SDK 28 is forced only for this tap and restored in finally, whether or not the tap
            // throws.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
            try { tap("Save image") } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
            // Robolectric keeps the last permission request, so its code can be answered below.
            val request = activity.lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
            // Answers the request with a denial on the UI thread, as the system would.
            compose.runOnUiThread {
                compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.awaitNode(hasText("No permission to save images."))
        }
    }
}
