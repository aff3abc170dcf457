/*
 * Tests the stateless CaptureScreen and AskForCameraOnce directly, without CaptureRoute. The first
 * test feeds each DetectionFailure kind through a mutable CaptureState and checks its message,
 * then counts the Retry, Continue and back callbacks. The second test checks that the camera
 * request is not made again after a saved-state restore.
 */
package com.zallavan.detect.capture

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.camera.*
import com.zallavan.detect.ui.theme.StackCountTheme
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest : OnActivity() {
    @Test fun eachFailureKindHasItsMessageAndRetryNewPhotoAndBackLeadOn() {
        val state = mutableStateOf<CaptureState>(CaptureState.Idle)
        var retried = 0
        var continued = 0
        compose.setContent {
            StackCountTheme(darkTheme = false) {
                CaptureScreen(state.value, onPickPhoto = {}, onRetry = { retried++ }, onContinue = { continued++ }, onLogout = {}, onOpenSettings = {})
            }
        }
        // Each failure kind is paired with the exact message the screen must show for it.
        val kinds = listOf(
            DetectionFailure.Unreachable(IOException("down")) to "No connection to the server.",
            DetectionFailure.Rejected("no") to "The server couldn't accept this photo.",
            DetectionFailure.Failed("500") to "Counting failed. Please try again.",
            DetectionFailure.ModelMissing("circle") to "The offline model is missing. Download it again or switch to online mode.",
        )
        for ((failure, message) in kinds) {
            // An empty photo is enough, since only the failure decides which message shows.
            state.value = CaptureState.Failed(ByteArray(0), Shape.CIRCLE, failure)
            compose.onNodeWithText(message).assertExists()
        }
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText("Continue").performClick()
        // Back is sent on the main thread once the UI is idle, as a system back press would be.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back also calls onContinue, so Continue counts two (one click plus back) while Retry
        // counts one.
        assertEquals(1 to 2, retried to continued)
    }

    @Test fun theCameraIsAskedForOnlyOnceAcrossARestore() {
        val restore = StateRestorationTester(compose)
        val granted = mutableStateOf(false)
        var asked = 0
        // asked counts each call of the request callback.
        restore.setContent { AskForCameraOnce(granted.value) { asked++ } }
        compose.waitForIdle()
        // The grant turns true and then false again before the restore; none of this may trigger a
        // second request.
        granted.value = true
        compose.waitForIdle()
        granted.value = false
        // The content is rebuilt from saved state, so only state that survives the restore can
        // stop a second ask.
        restore.emulateSavedInstanceStateRestore()
        compose.waitForIdle()
        assertEquals(1, asked)
    }
}
