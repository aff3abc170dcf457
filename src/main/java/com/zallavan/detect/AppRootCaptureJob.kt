package com.zallavan.detect

import android.content.Context
import com.zallavan.detect.ui.camera.CameraSession

/** Captures a frame and prepares it for upload. Null means "no frame". */
internal class AppRootCaptureJob(
    private val camera: CameraSession,
    private val context: Context,
    private val container: AppContainer,
) : suspend () -> ByteArray? {
    override suspend fun invoke(): ByteArray? {
        // A failed capture returns null early, so the photo loader only ever receives captured
        // bytes.
        val bytes = camera.capture(context) ?: return null
        return container.photoLoader.prepare(bytes)
    }
}
