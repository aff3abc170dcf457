package com.zallavan.detect.capture

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.rememberSession
import com.zallavan.detect.standInServer
import com.zallavan.detect.ui.review.COUNT_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Gallery photo → online detection → result, failure and quality advice, through CaptureRoute. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class GalleryTest {
    @get:Rule(order = 0) val declared = ComponentActivityDeclared()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun aPickedPhotoIsCountedOnlineAndKeptInHistory() {
        standInServer().use {
            rememberSession()
            compose.showCaptureRoute()
            compose.pickFromGallery(stackJpeg())
            compose.awaitNode(hasText("Counting…"))
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("5")

            val saved = runBlocking { app.container.localHistory.page("demo", 0) }.single()
            assertEquals(5, saved.count)
            assertTrue(saved.photo!!.exists())
            // The licence checkpoint ran before the save.
            assertNotNull(runBlocking { app.container.secureStore.get("clock_floor_ms") })
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText("1").assertExists() // the history badge
        }
    }

    @Test fun anUnreachableServerShowsTheFailureAndRetrySendsTheKeptPhoto() {
        standInServer().close()
        compose.showCaptureRoute()
        compose.pickFromGallery(stackJpeg())
        compose.awaitNode(hasText("No connection to the server."))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithContentDescription("Gallery").assertExists()

        compose.pickFromGallery(stackJpeg(45, 45, 45))
        compose.awaitNode(hasText("No connection to the server."))
        standInServer().use {
            rememberSession()
            compose.onNodeWithText("Retry").performClick()
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("3")
        }
    }

    @Test fun aLargePhotoIsDownscaledAndItsQualityAdviceShowsWithRetake() {
        standInServer().use {
            rememberSession()
            compose.showCaptureRoute()
            compose.pickFromGallery(stackJpeg(height = 2700))
            compose.awaitNode(hasText("The photo is too bright. Avoid glare and direct light."))
            // PhotoLoader brought the photo within 2560 px before it was sent and saved.
            val saved = runBlocking { app.container.localHistory.run { get(page("demo", 0).single().id)!! } }
            assertEquals(645 to 2560, saved.width to saved.height)
            compose.onNodeWithText("Retake photo").performScrollTo().performClick()
            compose.onNodeWithContentDescription("Gallery").assertExists()
        }
    }
}
