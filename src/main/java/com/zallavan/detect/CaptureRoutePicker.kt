package com.zallavan.detect

import android.net.Uri

import androidx.compose.runtime.State

import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.camera.CaptureStateHolder

/** Runs the capture for the picked image at [uri] with the current shape. */
suspend fun CaptureStateHolder.capturePicked(
    shapeState: State<Shape>,
    container: AppContainer,
    uri: Uri,
) {
    // The shape is read once at call time, so later shape changes don't reach this capture.
    capture(shapeState.value, pickedUriCapture(container, uri))
}

/** The capture step for a picked image: reads and downscales the photo at [uri]. */
fun pickedUriCapture(container: AppContainer, uri: Uri): suspend () -> ByteArray? = { loadPhoto(container, uri) }
