/*
 * Binds the back camera's preview and JPEG still capture to a lifecycle through CameraX, and
 * offers tap-to-focus and a suspending capture. bind must come first. It fills the five nullable
 * fields only when binding succeeds. While they are null, focusAt returns early, and capture
 * journals a fault and returns null. unbind releases the two use cases and clears every field, so
 * a later bind starts fresh. Failures in bind and capture are journalled through Diagnostics
 * rather than thrown.
 */
package com.zallavan.detect.ui.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.diagnostics.FaultKind
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The back camera for the viewfinder: a preview into a [PreviewView] and a JPEG still capture,
 * bound to a lifecycle through CameraX. Used from the main thread.
 */
class CameraSession {
    /**
     * All five are set together at the end of a successful bind and cleared together by unbind; a
     * null here means no camera is bound.
     */
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var meteringPointFactory: MeteringPointFactory? = null

    /**
     * Binds preview and capture to [owner]. When no camera can be bound, the fault is journalled
     * and [onUnavailable] is called instead.
     */
    fun bind(view: PreviewView, owner: LifecycleOwner, context: Context, onUnavailable: () -> Unit) {
        // Binding runs in the owner's lifecycle scope. bind therefore returns before the camera is
        // ready, and the work is cancelled if the owner is destroyed.
        owner.lifecycleScope.launch {
            try {
                val provider = ProcessCameraProvider.awaitInstance(context)
                val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
                val capture = ImageCapture.Builder().setCaptureMode(modeFromBuildConfig()).build()
                // The fields are assigned only after bindToLifecycle returns, so a failed bind
                // leaves them all null.
                camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                this@CameraSession.provider = provider
                this@CameraSession.preview = preview
                imageCapture = capture
                // Kept so that focusAt can turn preview-view pixels into camera metering points.
                meteringPointFactory = view.meteringPointFactory
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not journalled as a camera fault and
                // does not trigger onUnavailable.
                throw e
            } catch (e: Exception) {
                Diagnostics.fault(FaultKind.CAMERA, "camera bind failed", e)
                onUnavailable()
            }
        }
    }

    fun unbind() {
        // Only the use cases this session bound are released, rather than everything bound to the
        // provider; with none bound, the unbind call is skipped.
        val bound = listOfNotNull(preview, imageCapture)
        if (bound.isNotEmpty()) provider?.unbind(*bound.toTypedArray())
        // With every field cleared, focusAt and capture act as unbound until the next bind.
        provider = null
        preview = null
        imageCapture = null
        camera = null
        meteringPointFactory = null
    }

    /** Focus and meter at [point], in the preview view's pixels. Does not suspend. */
    fun focusAt(point: Offset) {
        // A missing camera or factory means nothing is bound, so the tap is ignored.
        val camera = camera ?: return
        val factory = meteringPointFactory ?: return
        // The returned future is not awaited, so focusing proceeds in the background and its
        // outcome is not checked here.
        camera.cameraControl.startFocusAndMetering(
            FocusMeteringAction.Builder(factory.createPoint(point.x, point.y)).build(),
        )
    }

    /** Takes a JPEG. Null when no camera is bound or the capture failed (journalled). */
    suspend fun capture(context: Context): ByteArray? {
        // No bound capture use case: the fault is journalled and null is returned rather than
        // thrown.
        val capture = imageCapture ?: run {
            Diagnostics.fault(FaultKind.CAMERA, "capture without a bound camera")
            return null
        }
        return try {
            // Bridges CameraX's callback to a suspension; both callbacks run on the main executor.
            suspendCancellableCoroutine { continuation ->
                capture.takePicture(
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageCapturedCallback() {
                        override fun onCaptureSuccess(image: ImageProxy) {
                            // A JPEG capture has one plane holding the whole file.
                            val bytes = image.use { proxy ->
                                val buffer = proxy.planes[0].buffer
                                // The buffer's remaining bytes are the whole JPEG. They are copied
                                // out before use closes the proxy and releases its buffer.
                                ByteArray(buffer.remaining()).also { buffer.get(it) }
                            }
                            continuation.resume(bytes)
                        }

                        override fun onError(exception: ImageCaptureException) {
                            // Resuming with the exception makes the suspension throw, which lands
                            // in the catch below.
                            continuation.resumeWithException(exception)
                        }
                    },
                )
            }
        } catch (e: ImageCaptureException) {
            // Only ImageCaptureException is caught here, so cancellation of the waiting coroutine
            // still propagates.
            Diagnostics.fault(FaultKind.CAMERA, "capture failed", e)
            null
        }
    }
}
