package com.zallavan.detect.ui.camera

import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.zallavan.detect.R
import com.zallavan.detect.ui.theme.Spacing

/**
 * Live camera preview. Binds the [PreviewView] through [CameraSession], and unbinds in onDispose.
 */
@Composable
fun Viewfinder(session: CameraSession, modifier: Modifier = Modifier) {
    // Read here because the post callback runs outside composition, where composition locals can't
    // be read.
    val owner = LocalLifecycleOwner.current
    // Keyed on session, so a new session unbinds the old one before rebinding; leaving composition
    // also unbinds.
    DisposableEffect(session) { onDispose { session.unbind() } }
    // Camera couldn't bind: show the reason instead of a silently black box. A new session is
    // tried afresh.
    var unavailable by remember(session) { mutableStateOf(false) }
    if (unavailable) {
        Text(
            stringResource(R.string.camera_unavailable),
            modifier.padding(Spacing.pad),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Returning skips AndroidView, so once bind fails the preview view leaves composition.
        return
    }
    // Keyed on session, so a new session gets a new preview view and the factory binds it.
    key(session) {
        AndroidView(
            factory = { ctx ->
                PreviewView(ctx).apply {
                    // Fills the whole box and crops the overflow instead of letterboxing.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    // Bind only once the view is laid out
                    post { session.bind(this, owner, ctx) { unavailable = true } }
                }
            },
            modifier = modifier,
        )
    }
}

internal fun modeFromBuildConfig(): Int = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
