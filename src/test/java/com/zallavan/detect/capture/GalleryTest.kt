package com.zallavan.detect.capture

import androidx.compose.ui.test.*
import com.zallavan.detect.*
import com.zallavan.detect.ui.review.COUNT_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Gallery photo → online detection → result, failure and quality advice, through CaptureRoute. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest : OnActivity() {
    /**
     * single() fails unless demo's first history page holds exactly one run, so each test may save
     * only one.
     */
    private fun saved() = runBlocking { app.container.localHistory.run { get(page("demo", 0).single().id)!! } }

    @Test fun aPickedPhotoIsCountedOnlineAndKeptInHistory() {
        standInServer().use {
            rememberSession()
            showCaptureRoute()
            pickFromGallery(stackJpeg())
            // The Counting… state shows before the result arrives.
            compose.awaitNode(hasText("Counting…"))
            compose.awaitNode(hasTestTag(COUNT_TAG))
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("5")

            assertEquals(5, saved().result.boxes.size)
            // The saved run keeps its photo file on disk.
            assertTrue(saved().photo!!.exists())
            // The licence checkpoint ran before the save.
            assertNotNull(runBlocking { app.container.secureStore.get("clock_floor_ms") })
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText("1").assertExists() // the history badge
        }
    }

    @Test fun anUnreachableServerShowsTheFailureAndRetrySendsTheKeptPhoto() {
        standInServer().close()
        showCaptureRoute()
        pickFromGallery(stackJpeg())
        compose.awaitNode(hasText("No connection to the server."))
        // Back from the failure returns to the idle capture screen with its Gallery button.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithContentDescription("Gallery").assertExists()

        // This three-disc photo is the one Retry must resend once a server is up.
        pickFromGallery(stackJpeg(45, 45, 45))
        compose.awaitNode(hasText("No connection to the server."))
        standInServer().use {
            rememberSession()
            compose.onNodeWithText("Retry").performClick()
            compose.awaitNode(hasTestTag(COUNT_TAG))
            // Three, not five, proves the retry sent the kept second photo.
            compose.onNodeWithTag(COUNT_TAG).assertTextEquals("3")
        }
    }

    @Test fun aLargePhotoIsDownscaledAndItsQualityAdviceShowsWithRetake() {
        standInServer().use {
            // The photo is 680x2700 (120 × 5 + 80 wide); fitting 2700 to 2560 gives a width of 680
            // × 2560 / 2700 ≈ 645.
            counted(stackJpeg(height = 2700))
            compose.onNodeWithText("The photo is too bright. Avoid glare and direct light.").assertExists()
            // PhotoLoader brought the photo within 2560 px before it was sent and saved.
            assertEquals(645 to 2560, saved().width to saved().height)
            tap(compose.onNodeWithText("Retake photo"))
            compose.onNodeWithContentDescription("Gallery").assertExists()
        }
    }
}
