package com.zallavan.detect.review

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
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
import androidx.compose.ui.test.performTextInput
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.capture.ComponentActivityDeclared
import com.zallavan.detect.capture.PHONE
import com.zallavan.detect.capture.pickFromGallery
import com.zallavan.detect.capture.showCaptureRoute
import com.zallavan.detect.capture.stackJpeg
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.db.StoredRun
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.review.COUNT_TAG
import com.zallavan.detect.ui.review.FEEDBACK_COMMENT_TAG
import com.zallavan.detect.ui.review.THRESHOLD_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Review of a live capture: CaptureScreen's Done state, as CaptureRoute wires it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class LiveReviewTest {
    @get:Rule(order = 0) val declared = ComponentActivityDeclared()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun stored(): StoredRun = runBlocking {
        app.container.localHistory.run { get(page("demo", 0).single().id)!! }
    }

    private fun awaitStored(condition: (StoredRun) -> Boolean) = compose.waitUntil(10_000) { condition(stored()) }

    /** Scrolled into view and clicked by its action: the CONTINUE bar may cover the bottom of the view. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test fun theSliderChangesTheCountAndTheThresholdIsSavedOnLeaving() {
        standInServer().use { server ->
            rememberSession()
            compose.showCaptureRoute()
            compose.pickFromGallery(stackJpeg(45, 45, 45, 45, 35, 35))
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("6")
            compose.onNodeWithTag(THRESHOLD_TAG).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.74f) }
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("4")
            compose.onNodeWithText("75%").assertExists()

            compose.onNodeWithText("Continue").performClick()
            awaitStored { it.conf == 0.75f }
            val remoteId = stored().remoteId!!
            compose.waitUntil(10_000) { server.detectionField(remoteId, "conf") == 0.75f }
        }
    }

    @Test fun feedbackIsKeptLocallySentAndAskedAboutWhenLeftUnsent() {
        standInServer().use { server ->
            rememberSession()
            compose.showCaptureRoute()
            compose.pickFromGallery(stackJpeg())
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithContentDescription("Count is right").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            awaitStored { it.feedback?.rating == FeedbackRating.UP }
            compose.onNodeWithTag(FEEDBACK_COMMENT_TAG).performScrollTo().performTextInput("five discs")
            click("Send feedback")
            compose.awaitNode(hasText("Feedback sent"))
            awaitStored { it.feedbackSent }
            assertEquals("""{"rating":"up","comment":"five discs"}""", server.detectionField(stored().remoteId!!, "feedback").toString())

            compose.onNodeWithContentDescription("Count is wrong").performSemanticsAction(SemanticsActions.OnClick)
            awaitStored { it.feedback?.rating == FeedbackRating.DOWN }
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText("Unsent feedback").assertExists()
            compose.onNodeWithText("Leave unsent").performClick()
            compose.onNodeWithContentDescription("Gallery").assertExists()
        }
    }

    @Test fun theResultIsSavedToTheGalleryOrSharedOrRefusedWithoutPermission() {
        standInServer().use {
            rememberSession()
            compose.showCaptureRoute()
            compose.pickFromGallery(stackJpeg())
            compose.awaitNode(hasTestTag(COUNT_TAG))
            click("Save image")
            compose.awaitNode(hasText("Saved to gallery"))
            val insert = shadowOf(app.contentResolver).insertStatements.last()
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
            assertEquals("Pictures/StackCount", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

            click("Share")
            val activity = shadowOf(compose.activity)
            var chooser: Intent? = null
            compose.waitUntil(10_000) {
                chooser = generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                chooser != null
            }
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
            val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("com.zallavan.detect.files", stream.authority)

            // Below Android 10 the gallery write asks for the storage permission first.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
            try { click("Save image") } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
            val request = activity.lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
            compose.runOnUiThread {
                compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.awaitNode(hasText("No permission to save images."))
        }
    }
}
