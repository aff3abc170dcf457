/*
 * Drives the camera screen under Robolectric, where there is no camera device, so every bind fails
 * and the app journal records it as a CAMERA fault. With the permission granted, the first test
 * checks the viewfinder placeholder, the guide's layout, the tap-to-focus ring and a shutter press
 * that only adds a second fault. The second test swaps in a new CameraSession to show that each
 * session binds again. The third starts without the permission, checks the request, the rationale
 * and the settings intent, then grants the permission and resumes the activity so the screen reads
 * the grant.
 */
package com.zallavan.detect.capture

import android.Manifest
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.diagnostics.FaultKind
import com.zallavan.detect.ui.camera.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera jobs through CaptureRoute; the host has no camera device. */
@RunWith(RobolectricTestRunner::class)
class CameraTest : OnActivity() {
    @Test fun withoutACameraDeviceTheViewfinderSaysUnavailableAndTheShutterTakesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showCaptureRoute()
        compose.awaitNode(hasText("Camera unavailable"))
        val stage = compose.onNodeWithTag(VIEWFINDER_TAG).getBoundsInRoot()
        val standing = compose.onNodeWithText("Stand straight in front of the stack").getBoundsInRoot()
        assertTrue(standing.top > (stage.top + stage.bottom) / 2) // the guide's second hint sits low
        // A tap on the focus surface shows the ring even though no camera is bound; the ring is
        // found only in the unmerged tree.
        compose.onNodeWithTag(FOCUS_SURFACE_TAG).performTouchInput { click() }
        compose.onNodeWithTag(FOCUS_RING_TAG, useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("Take photo").performClick()
        compose.waitForIdle()
        val faults = app.journal.entries().map { it.kind to it.summary }
        // The list must match exactly: first the bind failure from showing the route, then the
        // shutter's fault, so any extra journal entry fails the test.
        assertEquals(listOf(FaultKind.CAMERA to "camera bind failed", FaultKind.CAMERA to "capture without a bound camera"), faults)
        compose.onNodeWithText("Counting…").assertDoesNotExist() // back at the idle camera
    }

    @Test fun aNewCameraSessionIsBoundAfresh() {
        val session = mutableStateOf(CameraSession())
        compose.setContent { Viewfinder(session.value) }
        compose.awaitNode(hasText("Camera unavailable"))
        // A new CameraSession object replaces the old one, which is what the viewfinder must
        // answer with a second bind.
        session.value = CameraSession()
        // Two bind failures in the journal mean one bind for each session.
        compose.waitUntil(10_000) {
            compose.waitForIdle() // runs the main looper, where the bind reports its failure
            app.journal.entries().count { it.summary == "camera bind failed" } == 2
        }
    }

    @Test fun withoutPermissionItIsAskedForAndSettingsOfferedAndAGrantIsReadOnResume() {
        showCaptureRoute()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        assertEquals(listOf(Manifest.permission.CAMERA), activity.lastRequestedPermission.requestedPermissions.toList())
        compose.onNodeWithText("StackCount needs camera access to take photos.").assertExists()
        compose.onNodeWithText("Open settings").performClick()
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens for this app's own package, given as a package: URI.
        assertEquals("package:com.zallavan.detect", settings.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Stepping down to STARTED and back up to RESUMED stands for coming back from settings,
        // when the screen must read the new grant.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.awaitNode(hasText("Camera unavailable"))
    }
}
