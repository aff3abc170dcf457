package com.zallavan.detect.capture

import android.Manifest
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.zallavan.detect.app
import com.zallavan.detect.awaitNode
import com.zallavan.detect.diagnostics.FaultKind
import com.zallavan.detect.ui.camera.FOCUS_RING_TAG
import com.zallavan.detect.ui.camera.FOCUS_SURFACE_TAG
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The camera jobs through CaptureRoute; the host has no camera device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class CameraTest {
    @get:Rule(order = 0) val declared = ComponentActivityDeclared()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun withoutACameraDeviceTheViewfinderSaysUnavailableAndTheShutterTakesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.showCaptureRoute()
        compose.awaitNode(hasText("Camera unavailable"))
        compose.onNodeWithTag(FOCUS_SURFACE_TAG).performTouchInput { click() }
        compose.onNodeWithTag(FOCUS_RING_TAG, useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("Take photo").performClick()
        compose.waitForIdle()
        val faults = app.journal.entries().map { it.kind to it.summary }
        assertEquals(listOf(FaultKind.CAMERA to "camera bind failed", FaultKind.CAMERA to "capture without a bound camera"), faults)
        compose.onNodeWithContentDescription("Gallery").assertExists() // back at the idle camera
    }

    @Test fun withoutPermissionItIsAskedForAndSettingsOfferedAndAGrantIsReadOnResume() {
        compose.showCaptureRoute()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        assertEquals(listOf(Manifest.permission.CAMERA), activity.lastRequestedPermission.requestedPermissions.toList())
        compose.onNodeWithText("StackCount needs camera access to take photos.").assertExists()
        compose.onNodeWithText("Open settings").performClick()
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.zallavan.detect", settings.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.awaitNode(hasText("Camera unavailable"))
    }
}
