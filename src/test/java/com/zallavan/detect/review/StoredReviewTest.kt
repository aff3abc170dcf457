package com.zallavan.detect.review

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.capture.ComponentActivityDeclared
import com.zallavan.detect.capture.PHONE
import com.zallavan.detect.capture.showCaptureRoute
import com.zallavan.detect.capture.stackJpeg
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.review.COUNT_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Review of a stored on-device run, opened from history as CaptureRoute wires it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class StoredReviewTest {
    @get:Rule(order = 0) val declared = ComponentActivityDeclared()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test fun anOnDeviceRunsFeedbackUploadsItWithItsPhotoAndAMissingPhotoFailsTheExport() {
        standInServer().use { server ->
            rememberSession()
            val boxes = List(5) { DetectionBox("round", 0.9f, 0.08f + 0.176f * it, 0.31f, 0.13f, 0.37f) }
            val result = DetectionResult(null, Shape.CIRCLE, boxes, 0.5f, 5, inferenceMs = 120, accelerator = "XNNPACK")
            val id = runBlocking { app.container.localHistory.save("demo", stackJpeg().readBytes(), result, ProcessingMode.OFFLINE) }!!
            compose.showCaptureRoute()
            compose.onNodeWithContentDescription("History").performClick()
            compose.awaitNode(hasText("5 pcs"))
            compose.onNodeWithText("5 pcs").performClick()
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("5")
            compose.onNodeWithText("On device · Accelerator XNNPACK").assertExists()

            compose.onNodeWithContentDescription("Count is right").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            click("Send feedback")
            compose.awaitNode(hasText("Feedback sent"))
            val run = runBlocking { app.container.localHistory.get(id) }!!
            assertEquals(true, run.feedbackSent)
            assertEquals(680, server.detectionField(run.remoteId!!, "imageWidth")) // the photo went with it
            assertEquals("""{"rating":"up","comment":null}""", server.detectionField(run.remoteId!!, "feedback").toString())

            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithContentDescription("History").performClick()
            compose.awaitNode(hasText("5 pcs"))
            compose.onNodeWithText("5 pcs").performClick()
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithText("Feedback sent").assertExists()

            run.photo!!.delete()
            click("Save image")
            compose.awaitNode(hasText("Couldn't save the image."))
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithContentDescription("Gallery").assertExists()
            // Reopening and leaving did not rate the sent opinion again, which would mark it unsent.
            assertEquals(true, runBlocking { app.container.localHistory.get(id) }!!.feedbackSent)
        }
    }
}
