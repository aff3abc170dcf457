package com.zallavan.detect.review

import androidx.compose.ui.test.*
import com.zallavan.detect.*
import com.zallavan.detect.capture.*
import com.zallavan.detect.detection.*
import com.zallavan.detect.ui.review.COUNT_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Review of a stored on-device run, opened from history as CaptureRoute wires it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoredReviewTest : OnActivity() {
    /**
     * The history list labels the run by its count, and the review has loaded once the node tagged
     * COUNT_TAG appears.
     */
    private fun openFromHistory() {
        loadImagesOnTheMainThread()
        compose.onNodeWithContentDescription("History").performClick()
        compose.awaitNode(hasText("5 pcs"))
        compose.onNodeWithText("5 pcs").performClick()
        compose.awaitNode(hasTestTag(COUNT_TAG))
    }

    @Test fun anOnDeviceRunsFeedbackUploadsItWithItsPhotoAndAMissingPhotoFailsTheExport() {
        standInServer().use { server ->
            rememberSession()
            // Five boxes in a row, each 0.176 further right from 0.08, so the gallery label reads
            // "5 pcs".
            val boxes = List(5) { DetectionBox("round", 0.9f, 0.08f + 0.176f * it, 0.31f, 0.13f, 0.37f) }
            val result = DetectionResult(null, Shape.CIRCLE, boxes, 0.5f, 5, inferenceMs = 120, accelerator = "XNNPACK")
            // The run is saved as OFFLINE with no remote id, so it exists only on the device until
            // feedback uploads it.
            val id = runBlocking { app.container.localHistory.save("demo", stackJpeg().readBytes(), result, ProcessingMode.OFFLINE) }!!
            showCaptureRoute()
            openFromHistory()
            // The subtitle shows the accelerator stored in the result.
            compose.onNodeWithText("On device · Accelerator XNNPACK").assertExists()

            tap(compose.onNodeWithContentDescription("Count is right"))
            tap(compose.onNodeWithText("Send feedback"))
            compose.awaitNode(hasText("Feedback sent"))
            val run = runBlocking { app.container.localHistory.get(id) }!!
            assertEquals(true, run.feedbackSent)
            assertEquals(680, server.detectionField(run.remoteId!!, "imageWidth")) // the photo went with it
            // The thumbs-up reaches the server as rating "up" with a null comment.
            assertEquals("""{"rating":"up","comment":null}""", server.detectionField(run.remoteId!!, "feedback").toString())

            // Going back and reopening shows the sent state survives a fresh review.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            openFromHistory()
            compose.onNodeWithText("Feedback sent").assertExists()
            // Deleting the photo file turns Save image into an error message rather than an
            // export.
            run.photo!!.delete()
            tap(compose.onNodeWithText("Save image"))
            compose.awaitNode(hasText("Couldn't save the image."))
            // Back from the review lands on the gallery.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithContentDescription("Gallery").assertExists()
            // Reopening and leaving did not rate the sent opinion again, which would mark it unsent.
            assertEquals(true, runBlocking { app.container.localHistory.get(id) }!!.feedbackSent)
        }
    }
}
