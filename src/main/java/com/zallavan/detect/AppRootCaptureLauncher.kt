/*
 * Each invocation reads the shape when it is called and pairs it with a newly built capture job,
 * so no job is reused between calls.
 */
package com.zallavan.detect

import android.content.Context
import androidx.compose.runtime.State
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.camera.CameraSession
import com.zallavan.detect.ui.camera.CaptureStateHolder

/** Reads the currently selected shape and hands the capture job to the holder. */
internal class AppRootCaptureLauncher(
    private val holder: CaptureStateHolder,
    private val shapeState: State<Shape>,
    private val camera: CameraSession,
    private val context: Context,
    private val container: AppContainer,
) {
    /**
     * Suspends until the holder's capture call returns, so callers must run it from a coroutine.
     */
    suspend operator fun invoke() {
        holder.capture(
            shapeState.value,
            AppRootCaptureJob(camera, context, container),
        )
    }
}
